/*
 * Lannelor page helpers, injected by the app into the pages its readers serve
 * (at /android-shared-js/lannelor.2.0.0.js). Calls into the app go through the
 * "LauncherUI" JavaScript interface the reader activity adds to its WebView.
 */
(function (window, document) {
  'use strict';

  var Lannelor = window.Lannelor || {};
  Lannelor.version = '2.0.0';

  /** Calls LauncherUI.<method>(args...) when the page runs inside the app. */
  Lannelor.notify = function (method) {
    var bridge = window.LauncherUI;
    if (bridge && typeof bridge[method] === 'function') {
      bridge[method].apply(bridge, Array.prototype.slice.call(arguments, 1));
    }
  };

  /** The text the user has selected, or "". */
  Lannelor.getSelectedText = function () {
    var selection = window.getSelection();
    return selection ? selection.toString() : '';
  };

  /** True for links, form controls and media, whose taps belong to the page. */
  Lannelor.isInteractive = function (element) {
    for (var node = element; node && node !== document; node = node.parentNode) {
      if (node.nodeType === 1 &&
          (/^(A|BUTTON|INPUT|SELECT|TEXTAREA|LABEL|VIDEO|AUDIO)$/.test(node.nodeName) ||
           node.hasAttribute('onclick'))) {
        return true;
      }
    }
    return false;
  };

  window.Lannelor = Lannelor;
})(window, document);
