/*
 * Hides the given SectionIndexerView index overlay when run.
 */
package cn.soldalix.groups.ui.view;

final class SectionIndexRunnable implements Runnable {

    final SectionIndexerView.IndexOverlay indexer;

    SectionIndexRunnable(SectionIndexerView.IndexOverlay indexer) {
        this.indexer = indexer;
    }

    @Override
    public final void run() {
        indexer.hide();
    }
}
