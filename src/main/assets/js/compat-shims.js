/* Rabex compatibility shims: small polyfills for older WebViews, each added only if missing.
   SiteCompat appends a call to window.__rabexCompatConfig(config) after this file. */
(function () {
  if (window.__rabexCompatShims) return;
  window.__rabexCompatShims = true;

  if (!window.requestIdleCallback) {
    window.requestIdleCallback = function (callback, options) {
      var start = Date.now();
      return setTimeout(function () {
        callback({
          didTimeout: false,
          timeRemaining: function () { return Math.max(0, 50 - (Date.now() - start)); }
        });
      }, 1);
    };
    window.cancelIdleCallback = function (id) { clearTimeout(id); };
  }

  if (!window.structuredClone) {
    // JSON-safe values only; good enough for the plain data most sites clone.
    window.structuredClone = function (value) {
      return value === undefined ? undefined : JSON.parse(JSON.stringify(value));
    };
  }

  function at(index) {
    var length = this.length, i = Math.trunc(index) || 0;
    if (i < 0) i += length;
    return i < 0 || i >= length ? undefined : this[i];
  }
  [Array.prototype, String.prototype].forEach(function (proto) {
    if (!proto.at) Object.defineProperty(proto, 'at', { value: at, writable: true, configurable: true });
  });

  if (!Object.hasOwn) {
    Object.defineProperty(Object, 'hasOwn', {
      value: function (object, key) { return Object.prototype.hasOwnProperty.call(object, key); },
      writable: true, configurable: true
    });
  }

  if (!String.prototype.replaceAll) {
    Object.defineProperty(String.prototype, 'replaceAll', {
      value: function (search, replacement) {
        if (search instanceof RegExp) return this.replace(search, replacement);
        return this.split(String(search)).join(replacement);
      },
      writable: true, configurable: true
    });
  }

  // Called by SiteCompat with {desktop, mobile, defined, brands, fullVersion, platform} from the
  // user agent in use, so client hints agree with it.
  window.__rabexCompatConfig = function (config) {
    if (!config) return;
    try {
      if (!config.defined) {
        // A non-Chrome user agent has no client hints.
        Object.defineProperty(navigator, 'userAgentData', { get: function () { return undefined; }, configurable: true });
        return;
      }
      var brands = config.brands || [];
      var data = {
        brands: brands,
        mobile: !!config.mobile,
        platform: config.platform || '',
        getHighEntropyValues: function (hints) {
          return Promise.resolve({
            brands: brands, mobile: !!config.mobile, platform: config.platform || '',
            uaFullVersion: config.fullVersion || '',
            fullVersionList: brands.map(function (b) {
              return { brand: b.brand, version: b.brand === 'Not?A_Brand' ? b.version : config.fullVersion };
            })
          });
        },
        toJSON: function () { return { brands: brands, mobile: !!config.mobile, platform: config.platform || '' }; }
      };
      Object.defineProperty(navigator, 'userAgentData', { get: function () { return data; }, configurable: true });
    } catch (ignored) {}
  };
})();
