package eu.chainfire.firepaper.fivehundredpx;

/**
 * Reuses {@link HistoryEntryListActivity}, which shows only the detail
 * pane when started with an item id on single-pane devices.
 */
public class HistoryEntryDetailActivity extends HistoryEntryListActivity {
}
