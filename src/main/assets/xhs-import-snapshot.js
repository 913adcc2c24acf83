// Evaluated by XhsPageLoader in the hidden WebView every 400 ms; returns the page snapshot as JSON text.
(function () {
  try {
    var MAX_HTML = 8388608;
    var html = document.documentElement ? document.documentElement.outerHTML : '';
    var match = location.pathname.match(/^\/(?:explore|discovery\/item)\/([0-9a-zA-Z]+)\/?$/);
    var noteId = match ? match[1] : '';
    var state = window.__INITIAL_STATE__ || {};
    var map = (state.note && state.note.noteDetailMap) || {};
    var detail = noteId && map[noteId] && map[noteId].note;
    var list = (detail && detail.imageList) || [];
    var items = [];
    var seen = {};
    var unique = list.length;
    for (var i = 0; i < list.length; i++) {
      var image = list[i] || {};
      var original = image.urlDefault || '';
      var key = original || image.urlPre || '';
      if (key && seen[key]) unique--;
      if (!key || seen[key]) continue;
      seen[key] = true;
      items.push({originalUrl: original, previewUrl: image.urlPre || ''});
    }
    var metas = document.querySelectorAll('meta[name="og:image"],meta[property="og:image"]');
    var usable = 0;
    for (var j = 0; j < metas.length; j++) {
      if (/^https?:\/\//.test(metas[j].getAttribute('content') || '')) usable++;
    }
    return JSON.stringify({
      url: location.href,
      html: html.length > MAX_HTML ? '' : html,
      tooLarge: html.length > MAX_HTML,
      readyState: document.readyState,
      protocol: (performance.getEntriesByType && performance.getEntriesByType('navigation')[0] || {}).nextHopProtocol || 'unknown',
      imageSignature: items.map(function (item) { return item.originalUrl || item.previewUrl; }).join('|'),
      imageCount: metas.length,
      usableImageCount: usable,
      candidateLists: [{source: 'initial_state', count: list.length}],
      stateScanBounded: false,
      selection: {
        selectedImageSource: detail ? 'initial_state' : 'none',
        matchedNoteId: detail ? noteId : '',
        expectedImageCount: detail ? unique : -1,
        extractedImageCount: list.length,
        deduplicatedImageCount: items.length,
        completeness: detail && items.length === unique && unique > 0 ? 'complete' : 'partial',
        completionReason: detail ? 'page_state' : 'no_evidence',
        imageItems: items
      }
    });
  } catch (e) {
    return JSON.stringify({snapshotError: true, message: String(e)});
  }
})();
