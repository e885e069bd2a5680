/*
 * The SDK's MRAID 3.0 script. The WebView serves it in place of any mraid.js the creative asks for
 * (see MraidUrlRewriter). It defines two objects:
 *  - mraid: the API the creative calls;
 *  - mraidbridge: what the native side calls into (MraidBridge evaluates mraidbridge.* scripts).
 * Commands go to the native side as navigations to mraid://<command>?<params>, which
 * MraidCommandParser reads. One command is in flight at a time: the next one waits until the native
 * side calls mraidbridge.nativeCallComplete.
 */
(function () {
  'use strict';

  if (window.mraid && window.mraidbridge) {
    return;
  }

  var VERSION = '3.0';
  var EVENTS = ['ready', 'error', 'stateChange', 'viewableChange', 'sizeChange', 'exposureChange',
    'audioVolumeChange'];

  // Values the native side pushes in through mraidbridge.
  var state = 'loading';
  var placementType = '';
  var viewable = false;
  var supports = {};
  var screenSize = { width: 0, height: 0 };
  var maxSize = { width: 0, height: 0 };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var lastSize = null;
  var audioVolume = null;
  var appOrientation = { orientation: 'portrait', locked: false };
  var location = null;

  // Values the creative sets; kept on this side.
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
  var resizeProperties = null;
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };

  var listeners = {};
  for (var i = 0; i < EVENTS.length; i++) {
    listeners[EVENTS[i]] = [];
  }

  function fire(event, args) {
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      try {
        list[i].apply(null, args || []);
      } catch (e) {
        // One failing listener does not stop the others.
      }
    }
  }

  function fireError(message, action) {
    fire('error', [message, action]);
  }

  // ---- Commands to the native side ----

  var queue = [];
  var inFlight = false;

  function send(url) {
    inFlight = true;
    window.location.href = url;
  }

  function call(command, params) {
    var url = 'mraid://' + command;
    var parts = [];
    for (var key in params) {
      if (Object.prototype.hasOwnProperty.call(params, key) && params[key] !== undefined &&
          params[key] !== null) {
        parts.push(encodeURIComponent(key) + '=' + encodeURIComponent(String(params[key])));
      }
    }
    if (parts.length > 0) {
      url += '?' + parts.join('&');
    }
    if (inFlight) {
      queue.push(url);
    } else {
      send(url);
    }
  }

  function copy(o) {
    var c = {};
    for (var key in o) {
      if (Object.prototype.hasOwnProperty.call(o, key)) {
        c[key] = o[key];
      }
    }
    return c;
  }

  // ---- The mraid API ----

  var mraid = {
    getVersion: function () {
      return VERSION;
    },

    addEventListener: function (event, listener) {
      if (!listeners[event]) {
        fireError('Unknown event: ' + event, 'addEventListener');
        return;
      }
      if (typeof listener !== 'function') {
        fireError('Listener must be a function', 'addEventListener');
        return;
      }
      listeners[event].push(listener);
    },

    // Without a listener, every listener of the event is removed.
    removeEventListener: function (event, listener) {
      if (!listeners[event]) {
        fireError('Unknown event: ' + event, 'removeEventListener');
        return;
      }
      if (listener === undefined) {
        listeners[event] = [];
        return;
      }
      var index = listeners[event].indexOf(listener);
      if (index >= 0) {
        listeners[event].splice(index, 1);
      }
    },

    getState: function () {
      return state;
    },

    getPlacementType: function () {
      return placementType;
    },

    isViewable: function () {
      return viewable;
    },

    open: function (url) {
      if (!url) {
        fireError('URL is required', 'open');
        return;
      }
      call('open', { url: url });
    },

    close: function () {
      call('close');
    },

    expand: function (url) {
      call('expand', { url: url });
    },

    resize: function () {
      if (!resizeProperties) {
        fireError('Resize properties must be set before resize', 'resize');
        return;
      }
      call('resize', resizeProperties);
    },

    setResizeProperties: function (properties) {
      resizeProperties = copy(properties || {});
    },

    getResizeProperties: function () {
      return resizeProperties ? copy(resizeProperties) : null;
    },

    setExpandProperties: function (properties) {
      properties = properties || {};
      if (properties.width !== undefined) expandProperties.width = properties.width;
      if (properties.height !== undefined) expandProperties.height = properties.height;
      if (properties.useCustomClose !== undefined) {
        expandProperties.useCustomClose = !!properties.useCustomClose;
      }
    },

    getExpandProperties: function () {
      var p = copy(expandProperties);
      if (p.width < 0) p.width = maxSize.width;
      if (p.height < 0) p.height = maxSize.height;
      return p;
    },

    setOrientationProperties: function (properties) {
      properties = properties || {};
      if (properties.allowOrientationChange !== undefined) {
        orientationProperties.allowOrientationChange = !!properties.allowOrientationChange;
      }
      if (properties.forceOrientation !== undefined) {
        orientationProperties.forceOrientation = properties.forceOrientation;
      }
      call('setOrientationProperties', {
        allowOrientationChange: orientationProperties.allowOrientationChange,
        forceOrientation: orientationProperties.forceOrientation
      });
    },

    getOrientationProperties: function () {
      return copy(orientationProperties);
    },

    supports: function (feature) {
      return supports[feature] === true;
    },

    getScreenSize: function () {
      return copy(screenSize);
    },

    getMaxSize: function () {
      return copy(maxSize);
    },

    getDefaultPosition: function () {
      return copy(defaultPosition);
    },

    getCurrentPosition: function () {
      return copy(currentPosition);
    },

    getCurrentAppOrientation: function () {
      return copy(appOrientation);
    },

    // Null until the native side has sent a location.
    getLocation: function () {
      return location ? copy(location) : null;
    },

    unload: function () {
      call('unload');
    },

    // Deprecated in MRAID 3.0; kept for older creatives, it only sets the expand property.
    useCustomClose: function (flag) {
      expandProperties.useCustomClose = !!flag;
    }
  };

  // ---- Calls from the native side ----

  var mraidbridge = {
    // The native side handled the last command; the next queued one, if any, goes out now.
    nativeCallComplete: function (command) {
      if (queue.length === 0) {
        inFlight = false;
        return;
      }
      send(queue.shift());
    },

    notifyErrorEvent: function (action, message) {
      fireError(message, action);
    },

    notifyReadyEvent: function () {
      fire('ready');
    },

    setSupports: function (sms, tel, calendar, storePicture, inlineVideo, location) {
      supports = {
        sms: sms,
        tel: tel,
        calendar: calendar,
        storePicture: storePicture,
        inlineVideo: inlineVideo,
        location: location
      };
    },

    setPlacementType: function (type) {
      placementType = type;
    },

    setState: function (newState) {
      if (newState === state) return;
      state = newState;
      fire('stateChange', [state]);
    },

    setIsViewable: function (isViewable) {
      isViewable = !!isViewable;
      if (isViewable === viewable) return;
      viewable = isViewable;
      fire('viewableChange', [viewable]);
    },

    setScreenSize: function (width, height) {
      screenSize = { width: width, height: height };
    },

    setMaxSize: function (width, height) {
      maxSize = { width: width, height: height };
    },

    setDefaultPosition: function (x, y, width, height) {
      defaultPosition = { x: x, y: y, width: width, height: height };
    },

    setCurrentPosition: function (x, y, width, height) {
      currentPosition = { x: x, y: y, width: width, height: height };
    },

    notifySizeChangeEvent: function (width, height) {
      if (lastSize && lastSize.width === width && lastSize.height === height) return;
      lastSize = { width: width, height: height };
      fire('sizeChange', [width, height]);
    },

    setExposureProperties: function (exposedPercentage, visibleRectangle, occlusionRectangles) {
      fire('exposureChange', [exposedPercentage, visibleRectangle, occlusionRectangles]);
    },

    setAudioVolumePercentage: function (percentage) {
      if (percentage === audioVolume) return;
      audioVolume = percentage;
      fire('audioVolumeChange', [percentage]);
    },

    setCurrentAppOrientation: function (orientation, locked) {
      appOrientation = { orientation: orientation, locked: !!locked };
    },

    setLocation: function (lat, lon, type, accuracy, lastfix, ipservice) {
      location = {
        lat: lat,
        lon: lon,
        type: type,
        accuracy: accuracy,
        lastfix: lastfix,
        ipservice: ipservice
      };
    }
  };

  window.mraid = mraid;
  window.mraidbridge = mraidbridge;
})();
