package app.ui

object PageNames {
 /**
  * List index is the page position. Suffixed names are separate entries, and Page28_2 follows
  * Page30, so the index does not track the number in the name.
  */
 val pageNames = listOf("Page1", "Page2", "Page3_1", "Page3_2", "Page4_1", "Page4_2", "Page5",
    "Page6_1", "Page6_2", "Page6_3", "Page6_4", "Page6_5", "Page6_6", "Page7_1", "Page7_2",
    "Page7_3", "Page7_4", "Page8", "Page9", "Page10_1", "Page10_2", "Page11", "Page12", "Page13", "Page14",
    "Page15", "Page16", "Page17", "Page18", "Page19", "Page20_1", "Page20_2", "Page20_3", "Page21", "Page22",
    "Page23", "Page24", "Page25", "Page26", "Page27", "Page28_1", "Page29", "Page30", "Page28_2",
    "Page34", "Page35", "Page36")
}
