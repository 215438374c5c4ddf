// Page half of the bridge, part 1 of 2. bridgeScript() replaces the two placeholders below and
// runs this file and bridge.js together inside one function, so these vars are shared with bridge.js.
var ahdVersion = __AHD_VERSION_JSON__;
var ahdConfig = __AHD_CFG_JSON__;
var ahdCapabilities = ahdConfig.capabilities || [];
var ahdEngine = ahdConfig.engine || "";
var ahdTweaks = ahdConfig.tweaks || {};
