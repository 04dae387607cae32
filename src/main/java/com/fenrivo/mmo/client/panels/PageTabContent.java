/*
 * Adds paging to a tab: a previous and a next button step a page index that subclasses turn into
 * content through refresh(), and a horizontal fling does the same with wraparound. show() adds
 * both buttons and wires their clicks, then calls updatePageButtons(), which places them relative
 * to the frame and keeps only the buttons that lead somewhere. Subclasses set pagesCount as the
 * index of the last page before the buttons are updated.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;

public class PageTabContent extends TabContent {

	protected int page = 0;
	/**
	 * Index of the last page, not a count of pages: 0 means a single page, and a negative value
	 * means there is nothing to page through.
	 */
	protected int pagesCount = 0;
	protected final Button nextButton;
	protected final Button prevButton;

	protected PageTabContent(GameContext ctx, Button nextButton, Button prevButton) {
		super(ctx);
		this.nextButton = nextButton;
		this.prevButton = prevButton;
	}

	@Override
	public void show(int slotSize, int margin) {
		super.show(slotSize, margin);
		add(prevButton);
		add(nextButton);
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				if (page > 0) {
					page--;
					refresh();
				}
				return true;
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				// Unlike the previous button there is no upper bound check here; the button is
				// only reachable while updatePageButtons() keeps it on screen, which requires page
				// < pagesCount.
				page++;
				refresh();
				return true;
			}
		});
		// Runs after both buttons were added unconditionally, so it can take away whichever one
		// has no page to go to.
		updatePageButtons();
	}

	/**
	 * Offsets are multiples of slotSize measured from the frame sprite, with separate layouts for
	 * the RTS mode and each orientation; without a frame only the visibility part runs.
	 */
	protected void updatePageButtons() {
		if (frame != null) {
			V2d framePos = frame.getSpriteModel().getPosition().toV2d();
			if (GS.isMMORTS()) {
				if (isVertical()) {
					nextButton.setPosition(new V2d((int) (framePos.getX() + 2.2 * slotSize), framePos.getY() + 5.53 * slotSize));
					prevButton.setPosition(new V2d((int) (framePos.getX() -2.2 * slotSize), framePos.getY() + 5.53 * slotSize));
				} else {
					nextButton.setPosition(new V2d(
							(int) (framePos.getX() + 3.3 * slotSize + 3 * slotSize), 
							framePos.getY() + 2.15 * slotSize));
					prevButton.setPosition(new V2d(
							(int) (framePos.getX() + 3.3 * slotSize - 3 * slotSize), 
							framePos.getY() + 2.15 * slotSize));
				}
				prevButton.setSize(new V2d((int)(slotSize * 0.7)));
				nextButton.setSize(new V2d((int)(slotSize * 0.7)));
			} else {
				nextButton.setPosition(new V2d(
						(int) (framePos.getX() + (isVertical() ? 2.2 : 3.6) * slotSize),
						framePos.getY() + (isVertical() ? 2.9 : 1.6) * slotSize));
				prevButton.setPosition(new V2d(
						(int) (framePos.getX() - (isVertical() ? 2.2 : 3.6) * slotSize), 
						framePos.getY() + (isVertical() ? 2.9 : 1.6) * slotSize));
				prevButton.setSize(new V2d(slotSize / 2));
				nextButton.setSize(new V2d(slotSize / 2));
			}
		}
		if (page < pagesCount) {
			if (!icons.contains(nextButton)) {
				add(nextButton);
			}
		} else {
			// Removing from icons alone would leave the button drawn, so it is also taken off the
			// window layer.
			icons.remove(nextButton);
			ctx.getLayerManager().getWindowLayer().remove(nextButton);
		}
		if (page > 0) {
			if (!icons.contains(prevButton)) {
				add(prevButton);
			}
		} else {
			icons.remove(prevButton);
			ctx.getLayerManager().getWindowLayer().remove(prevButton);
		}
	}

	@Override
	public void fling(V2d distance, V2d velocity) {
		// Only swipes longer than 80 units horizontally count, and only when there is more than
		// one page (pagesCount > 0).
		if (pagesCount > 0 && Math.abs(distance.getX()) > 80) {
			// Swiping right goes back a page and swiping left goes forward.
			if (distance.getX() > 0) {
				page--;
			} else {
				page++;
			}
			// Wraps around: from the last page a forward swipe returns to 0, and from page 0 a
			// backward swipe jumps to pagesCount.
			if (page > pagesCount) {
				page = 0;
			} else if (page < 0) {
				page = pagesCount;
			}
			refresh();
		}
	}

}
