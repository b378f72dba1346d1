// Sections open and close by their titles; a tap on an ayah shows its diacritics in colour.
$(function () {
    $(".section-title").collapsable();
    $(".arabicContainer").on("click", function () {
        $(this).toggleClass("showDiacritic");
    });
});

// The text of section n (1-based), as the share link "share/n" asks for it: title, then paragraphs.
function shareSection(n) {
    var section = $(".section").eq(n - 1);
    var lines = [section.find(".section-title").text().trim()];
    section.find(".section-body").children("p").each(function () {
        lines.push($(this).text().trim());
    });
    return lines.join("\n");
}
