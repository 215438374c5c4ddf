/*
 * Host stand-in (not app code): SigningInfo as the system fills it. Robolectric's shadow answers
 * only what a test set (the installed app's signer, Phone.signer); a SigningInfo read from a real
 * APK (getPackageArchiveInfo with GET_SIGNING_CERTIFICATES) answers from its signing details.
 */
package club.calvavel.stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SigningInfo.class)
public class ShadowApkSigningInfo extends ShadowSigningInfo {
  @RealObject private SigningInfo real;

  private boolean set() { return super.getApkContentsSigners() != null; }

  private Real system() { return reflector(Real.class, real); }

  @Implementation
  @Override
  protected boolean hasMultipleSigners() {
    return set() ? super.hasMultipleSigners() : system().hasMultipleSigners();
  }

  @Implementation
  @Override
  protected boolean hasPastSigningCertificates() {
    return set() ? super.hasPastSigningCertificates() : system().hasPastSigningCertificates();
  }

  @Implementation
  @Override
  protected Signature[] getSigningCertificateHistory() {
    return set() ? super.getSigningCertificateHistory() : system().getSigningCertificateHistory();
  }

  @Implementation
  @Override
  protected Signature[] getApkContentsSigners() {
    return set() ? super.getApkContentsSigners() : system().getApkContentsSigners();
  }

  @ForType(SigningInfo.class)
  interface Real {
    @Direct boolean hasMultipleSigners();
    @Direct boolean hasPastSigningCertificates();
    @Direct Signature[] getSigningCertificateHistory();
    @Direct Signature[] getApkContentsSigners();
  }
}
