// The tafsir page's script. TafsirActivity and its helpers call these functions through
// evaluateJavascript; each result reaches Kotlin as JSON.

// In-page search (jquery.mark): the marks of the current query and the focused one.
var searchMarks = [];
var searchIndex = 0;

function searchResult() {
    return [searchMarks.length > 0 ? searchIndex : 0, searchMarks.length];
}

function focusSearchMark() {
    $(searchMarks).removeClass("current");
    if (searchMarks.length > 0) {
        var mark = searchMarks[searchIndex];
        $(mark).addClass("current");
        mark.scrollIntoView({ block: "center" });
    }
}

function search(text) {
    searchClear();
    if (text.length > 0) {
        $("body").mark(text, { className: "searchMark", separateWordSearch: false, acrossElements: true });
        searchMarks = $("mark.searchMark").toArray();
        focusSearchMark();
    }
    return searchResult();
}

function searchNext() {
    if (searchIndex < searchMarks.length - 1) searchIndex++;
    focusSearchMark();
    return searchResult();
}

function searchPrev() {
    if (searchIndex > 0) searchIndex--;
    focusSearchMark();
    return searchResult();
}

function searchClear() {
    $("body").unmark({ className: "searchMark" });
    searchMarks = [];
    searchIndex = 0;
}

// Highlights: each kept passage is a span.highlight whose id is its bookmark's tagId.
var lastHighlight = null;

function newTagId() {
    return "h" + Date.now();
}

// Wraps the range in a highlight span with the given tag id; returns the span.
function highlightNode(range, tagId) {
    if (!range) return null;
    var span = document.createElement("span");
    span.className = "highlight";
    span.id = tagId;
    span.appendChild(range.extractContents());
    range.insertNode(span);
    return span;
}

// The range of the first occurrence of text inside one paragraph, or null.
function findParagraphWithText(text) {
    var paragraphs = document.querySelectorAll("p, div, li, td");
    for (var i = 0; i < paragraphs.length; i++) {
        var walker = document.createTreeWalker(paragraphs[i], NodeFilter.SHOW_TEXT, null, false);
        var node;
        while ((node = walker.nextNode())) {
            var at = node.nodeValue.indexOf(text);
            if (at >= 0) {
                var range = document.createRange();
                range.setStart(node, at);
                range.setEnd(node, at + text.length);
                return range;
            }
        }
    }
    return null;
}

// Highlights the selection and answers [{text, tagId}] for WebCallback to keep as a bookmark.
function highlightSelectedText() {
    var selection = window.getSelection();
    var text = selection.toString();
    if (selection.rangeCount == 0 || text.trim().length == 0) return "";
    var tagId = newTagId();
    lastHighlight = highlightNode(selection.getRangeAt(0), tagId);
    selection.removeAllRanges();
    return JSON.stringify([{ text: text, tagId: tagId }]);
}

function unwrap(span) {
    var parent = span.parentNode;
    while (span.firstChild) parent.insertBefore(span.firstChild, span);
    parent.removeChild(span);
    parent.normalize();
}

// Removes the highlight that holds the selection and answers its tag id ("" when none).
function removeHighlightSelectedText() {
    var selection = window.getSelection();
    if (selection.rangeCount == 0) return "";
    var node = selection.getRangeAt(0).commonAncestorContainer;
    var span = $(node).closest("span.highlight")[0];
    if (!span) span = $(selection.getRangeAt(0).cloneContents()).find("span.highlight")[0];
    if (span) span = document.getElementById(span.id);
    selection.removeAllRanges();
    if (!span) return "";
    var tagId = span.id;
    unwrap(span);
    return tagId;
}

// Takes back the highlight just made, when it could not be kept.
function removeThisHighlight() {
    if (lastHighlight && lastHighlight.parentNode) unwrap(lastHighlight);
    lastHighlight = null;
}

function scrollToTagById(tagId) {
    var element = document.getElementById(tagId);
    if (element) element.scrollIntoView({ block: "center" });
}

// The text of the footnote a link points at (its id follows the link's "#").
function getFootnoteTextById(id) {
    var element = document.getElementById(id) || document.getElementsByName(id)[0];
    return element ? element.textContent : "";
}
