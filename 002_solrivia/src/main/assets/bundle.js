// Stand-in for the JS core bundle that the ad service's server delivers. The SDK runs it from its
// assets when no newer bundle can be had. It defines every global the Kotlin side evaluates and
// computes its answers from its input and from the native bridge; events go to the ad server
// through the bridge's fetch on the shared "ortb" pool.
var VERSION = "1.0.0";
var AD_SERVER = "https://ortb.example";

var status = JSON.stringify({ loaded: true, version: VERSION, minSdkVersion: { android: "2.2.0" } });

// Native calls: each becomes a queued message that pullMessages hands to the SDK, and the promise
// resolves with the payload of its callResult. pullMessages answers at once when messages wait,
// otherwise with a promise that resolves when one is queued.
var javaScriptEngineBridge = (function () {
  var queue = [];
  var waiter = null;
  var nextId = 1;
  var pending = {};
  function flush() {
    if (waiter && queue.length) {
      var resolve = waiter;
      waiter = null;
      resolve(JSON.stringify(queue.splice(0)));
    }
  }
  return {
    call: function (method, props) {
      return new Promise(function (resolve) {
        var id = nextId++;
        pending[id] = resolve;
        queue.push({ id: id, method: method, props: props });
        flush();
      });
    },
    pullMessages: function () {
      if (queue.length) return JSON.stringify(queue.splice(0));
      return new Promise(function (resolve) { waiter = resolve; });
    },
    callResult: function (result) {
      var resolve = pending[result.messageId];
      delete pending[result.messageId];
      if (resolve) resolve(result.payload);
    }
  };
})();

function bridge(method, props) {
  return javaScriptEngineBridge.call(method, props);
}

function failure(error) {
  return JSON.stringify({ error: String(error && error.message || error) });
}

var state = { key: null, flags: {}, loads: 0 };

// Sends one event to the ad server; the promise settles once it has been sent.
function report(event, args) {
  return bridge("fetch", {
    resource: AD_SERVER + "/event",
    props: {
      method: "POST",
      headers: { "Content-Type": "application/json" },
      body: JSON.stringify({ event: event, key: state.key, args: args }),
      ktor: { pool: "ortb" }
    }
  });
}

var initContext = {
  init: function (json) {
    var params = JSON.parse(json);
    if (!params.key) return JSON.stringify({ error: "app key is empty" });
    state.key = params.key;
    return bridge("appDataService.getAppData").then(function (app) {
      state.flags = { sdkPlugin: params.sdkPlugin, sdkVersion: app.sdkVersion, bundleVersion: VERSION };
      report("init", { sdkPlugin: params.sdkPlugin, bundle: app.bundle });
      return "{}";
    }).catch(failure);
  }
};

var solriviaFlagsService = {
  get: function (key) {
    return Object.prototype.hasOwnProperty.call(state.flags, key) ? String(state.flags[key]) : null;
  }
};

// The install id is kept in localStorage, so it stays the same across starts.
function installId() {
  return bridge("localStorage.getItem", { key: "solrivia.installId" }).then(function (stored) {
    if (stored.value) return stored.value;
    var id = "i-" + Date.now().toString(36) + "-" + Math.floor(Math.random() * 1e9).toString(36);
    return bridge("localStorage.setItem", { key: "solrivia.installId", value: id }).then(function () { return id; });
  });
}

var bidTokenService = {
  get: function (json) {
    var params = JSON.parse(json);
    return Promise.all([bridge("deviceDataService.getDeviceData"), installId()]).then(function (found) {
      var device = found[0];
      return JSON.stringify({
        key: state.key, format: params.format, width: params.width, height: params.height,
        placementID: params.placementID, installId: found[1], ifa: device.adId, os: device.os,
        osv: device.osVersion, model: device.model, mediation: device.mediation
      });
    }).catch(function () { return ""; });
  }
};

function page(body, color, size) {
  return "<html><body style=\"margin:0\"><div style=\"width:" + size.width + "px;height:" + size.height +
    "px;background:" + color + ";color:#fff;font:14px sans-serif\">" + body + "</div></body></html>";
}

var adService = {
  // Builds the ad from the request: its size, placement and floor, with the app and device data.
  load: function (params) {
    return Promise.all([bridge("appDataService.getAppData"), bridge("deviceDataService.getDeviceData")]).then(function (found) {
      var app = found[0];
      var device = found[1];
      if (!app.key) return JSON.stringify({ error: "app key is empty" });
      state.key = app.key;
      var size = params.adSize || { width: 320, height: 50 };
      var price = Math.round((params.bidFloor > 0 ? params.bidFloor * 1.2 : 0.5) * 100) / 100;
      var requestId = "req-" + Date.now().toString(36) + "-" + state.loads++;
      report("request", { requestId: requestId, params: params });
      var label = (params.testMode ? "Test ad " : "Ad ") + size.width + "x" + size.height +
        (params.placementName ? " " + params.placementName : "");
      var mraidEnv = {
        appId: app.bundle, ifa: device.adId, limitAdTracking: device.limitAdTrackingEnabled,
        coppa: !!(params.privacyParams && params.privacyParams.coppaEnabled)
      };
      var click = AD_SERVER + "/click?requestId=" + requestId;
      return JSON.stringify({
        responseInfo: { price: price, requestId: requestId, bidId: "bid-" + requestId, expSec: 600 },
        scenes: [
          {
            type: "WebView", baseUrl: AD_SERVER, timeoutMsec: 5000, mraidEnv: mraidEnv,
            html: page("<a style=\"color:#fff\" href=\"" + click + "\">" + label + "</a>", "#1565c0", size),
            template: [
              { type: "Button", action: "CLOSE", position: ["TOP", "RIGHT"] },
              { type: "AdChoicesOverlay", url: AD_SERVER + "/adchoices?requestId=" + requestId }
            ]
          },
          { type: "WebView", baseUrl: AD_SERVER, timeoutMsec: 5000, mraidEnv: mraidEnv, html: page(label + " end card", "#2e7d32", size) }
        ],
        fallbackScene: { type: "WebView", baseUrl: AD_SERVER, html: page(label, "#455a64", size) }
      });
    }).catch(failure);
  },
  onSceneError: function (scene, error) { report("sceneError", { scene: scene, error: error }); },
  onSceneClick: function (scene, url) { report("sceneClick", { scene: scene, url: url }); },
  onSceneElementClick: function (scene, element) { report("sceneElementClick", { scene: scene, element: element }); },
  onAdLoad: function () { report("adLoad", {}); },
  onAdDisplay: function () { report("adDisplay", {}); },
  onAdClick: function () { report("adClick", {}); },
  onAdClose: function () { report("adClose", {}); },
  onAdError: function (error) { report("adError", { error: error }); },
  // The SDK closes this engine once onDestroy settles, so the report is sent first.
  onDestroy: function () { return report("destroy", {}).then(function () { return "{}"; }); },
  notifyBidLoss: function (network, price, requestId) {
    report("bidLoss", { requestId: requestId, network: network, price: price });
  },
  notifyBidWin: function (requestId) { report("bidWin", { requestId: requestId }); },
  setDisplayedBid: function (requestId) { report("displayedBid", { requestId: requestId }); },
  releaseBid: function (requestId) { report("releaseBid", { requestId: requestId }); },
  sendEvent: function (name, errorCode, error, detail, timestamp, source) {
    report("event", { name: name, errorCode: errorCode, error: error, detail: detail, timestamp: timestamp, source: source });
  }
};

var adDialog = {
  fireClick: function (scene, element) { report("dialogClick", { scene: scene, element: element }); },
  fireWebViewClick: function (scene, url) { report("dialogWebViewClick", { scene: scene, url: url }); },
  fireWebViewError: function (scene, error) { report("dialogWebViewError", { scene: scene, error: error }); },
  fireDialogClose: function () { report("dialogClose", {}); }
};

// Commands from the creative: "switchScene" and "close" drive the ad view, and each command is
// acknowledged back to the creative.
var webViewChannel = {
  receiveCommand: function (action, payload) {
    report("command", { action: action, payload: payload });
    if (action === "switchScene") bridge("adViewController.switchScene", { scene: Number(payload) });
    if (action === "close") bridge("adViewController.dismiss");
    bridge("webViewChannel.sendCommand", { action: "ack", payload: action });
  }
};

void bridge("webViewChannel.subscribe");
