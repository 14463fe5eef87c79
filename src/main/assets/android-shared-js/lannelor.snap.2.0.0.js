/*
 * SNAP page script (needs lannelor.2.0.0.js). A single tap on the page outside its links and
 * controls calls LauncherUI.onSingleTapDocument(json), which makes ReaderHTMLActivity toggle its
 * toolbar. Links are left to the WebView (the app opens external ones in the browser or mail).
 */
(function (window, document) {
  'use strict';

  var Lannelor = window.Lannelor;

  document.addEventListener('click', function (event) {
    if (event.defaultPrevented || Lannelor.isInteractive(event.target) || Lannelor.getSelectedText()) {
      return;
    }
    Lannelor.notify('onSingleTapDocument', JSON.stringify({ x: event.clientX, y: event.clientY }));
  });
})(window, document);
