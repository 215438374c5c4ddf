// Page half of the bridge, part 2 of 2: window.calvavelDesktop over window.ahdNative.
// To native: JSON strings {method, args}; a call's request id is its last argument.
// From native: JSON strings {signal, args[, ack]}; signal is reply, playerEvent, configChanged or cover.
var ahdNative = window.ahdNative;
var ahdPending = {};
var ahdNextId = 1;

function ahdSend(method, args) {
  ahdNative.postMessage(JSON.stringify({ method: method, args: args }));
}

// Posts a call with a fresh request id appended; the promise settles on its reply.
function ahdCall(method, args) {
  var id = ahdNextId++;
  return new Promise(function (resolve) {
    ahdPending[id] = resolve;
    ahdSend(method, args.concat([id]));
  });
}

// Each tweak that is on shows as an "ahd-<name>" class on the root element.
function ahdApplyTweaks(tweaks) {
  var root = document.documentElement;
  if (!root) return;
  Object.keys(ahdTweaks).forEach(function (k) { root.classList.remove("ahd-" + k); });
  ahdTweaks = tweaks || {};
  Object.keys(ahdTweaks).forEach(function (k) { if (ahdTweaks[k]) root.classList.add("ahd-" + k); });
}

function ahdSetCover(on) {
  var root = document.documentElement;
  if (root) root.classList.toggle("ahd-cover", !!on);
}

ahdNative.onmessage = function (event) {
  var m;
  try { m = JSON.parse(event.data); } catch (e) { return; }
  var args = m.args || [];
  if (m.signal === "reply") {
    var resolve = ahdPending[args[0]];
    if (!resolve) return;
    delete ahdPending[args[0]];
    resolve(args[1]);
  } else if (m.signal === "playerEvent") {
    var ev = args[0] || {};
    window.dispatchEvent(new CustomEvent("animehubdesktop:" + ev.type, { detail: ev }));
  } else if (m.signal === "configChanged") {
    ahdApplyTweaks((args[0] || {}).tweaks);
  } else if (m.signal === "cover") {
    ahdSetCover(args[0]);
    if (m.ack != null) ahdSend("configApplied", [m.ack]);
  }
};

window.calvavelDesktop = {
  version: ahdVersion,
  capabilities: ahdCapabilities,
  engine: ahdEngine,
  ready: Promise.resolve(),
  play: function (opts) { return ahdCall("play", [opts]); },
  stop: function () { return ahdCall("stop", []); },
  availability: function (animeId, episode) { return ahdCall("availability", [animeId, episode]); },
  setVideoRect: function (rect) { ahdSend("setVideoRect", [rect]); },
  setSkipSegments: function (s) { return ahdCall("setSkipSegments", [s]); },
  getNetworkPolicy: function () { return ahdCall("getNetworkPolicy", []); },
  setNetworkPolicy: function (p) { return ahdCall("setNetworkPolicy", [p]); },
  openExternal: function (url) { return ahdCall("openExternal", [url]); }
};
ahdApplyTweaks(ahdTweaks);
