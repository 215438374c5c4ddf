/*
 * Host stand-in (not app code): the APK reader's part that Robolectric lacks. Android maps an APK's
 * parts into memory (Os.mmap) to digest them while checking its signatures; here the part is read
 * from the same file descriptor into a heap buffer instead, so getPackageArchiveInfo can report a
 * real APK's signers (GET_SIGNATURES, GET_SIGNING_CERTIFICATES).
 */
package club.calvavel.stubs.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource {
  @RealObject private Object real;

  @Implementation
  protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object md, long offset, int size)
      throws Exception {
    FileDescriptor fd = (FileDescriptor) field("mFd");
    long start = (Long) field("mFilePosition") + offset;
    ByteBuffer buf = ByteBuffer.allocate(size);
    // Not closed: the descriptor belongs to the caller. Positional reads leave its offset alone.
    FileChannel ch = new FileInputStream(fd).getChannel();
    while (buf.hasRemaining()) {
      if (ch.read(buf, start + buf.position()) < 0) throw new IOException("APK ends before " + (start + size));
    }
    buf.flip();
    Method consume = Class.forName("android.util.apk.DataDigester", false, real.getClass().getClassLoader())
        .getDeclaredMethod("consume", ByteBuffer.class);
    consume.setAccessible(true);
    consume.invoke(md, buf);
  }

  private Object field(String name) throws ReflectiveOperationException {
    Field f = real.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(real);
  }
}
