import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FlowLayout extends TableLayout
{	
	private CommandList rows;
	private CommandList currentRow;
	private int currentRowWidth;
	private int currentRowHeight;
	/**
	 * -1 means no column is remembered; up and down key moves keep the first column they saw so
	 * that repeated vertical moves stay aligned.
	 */
	private int savedFocusX = -1;
	
	private int yOffset;
	
	public FlowLayout()
	{
	}
	
	public void layoutChild(Component component, int width, int lineWidth)
	{
		// The child must be an ItemHost, or the cast throws ClassCastException.
		ItemHost flow = (ItemHost)component;
		this.container = flow;
		Component[] children = flow.getItems();
		this.wrapAround = flow.wrapAround;
		this.currentRowHeight = 0;
		this.currentRowWidth = 0;
		this.contentWidth = 0;
		this.contentHeight = 0;
		this.currentRow = new CommandList();
		this.rows = new CommandList();
		boolean hasFocusable = false;
		this.yOffset = 0;
		for (int i = 0; i < children.length; i++)
		{
			Component child = children[i];
			// Any focusable child sets contentState to 3 instead of 0.
			if (child.appearanceMode != 0)
			{
				hasFocusable = true;
			}
			placeItem(i, child, width, lineWidth);
		}
		// Flushes the last row, which no later child will end.
		flushRow(lineWidth, 0);
		if (!hasFocusable)
		{
			this.contentState = 0;
		}
		else
		{
			this.contentState = 3;
		}
	}
	
	/**
	 * Initializes the position of the given child.
	 * 
	 * @param i
	 *            The ID of the child to set the position of.
	 * @param child
	 *            the child to place
	 * @param allowedWidth
	 *            The width that this item may assume, in pixels.
	 * @param lineWidth
	 *            The width available for a row, in pixels.
	 */
	public void placeItem(int i, Component child, int allowedWidth, int lineWidth)
	{
		int flowAlignment = child.getLayout();
		// Bit 0x800 is cleared only while the size is measured and then restored, and it always
		// forces a new row.
		boolean expand = (flowAlignment & 0x0800) == 2048;
		if (expand)
		{
			child.setLayout(flowAlignment ^ 0x0800);
		}
		if (this.overflowEnabled && child.appearanceMode != 0)
		{
			// focus the first focusable child once
			moveFocus(i, child);
			this.overflowEnabled = false;
		}
		
		// Ask the child for its preferred size	
		int childWidth = child.getItemWidth(allowedWidth, lineWidth);
		int childHeight = child.getItemHeight(allowedWidth, lineWidth);
		if (expand)
		{
			child.setLayout(flowAlignment);
		}
		
		// Flush earlier row if new one has started or the new one does not fit into the line anymore:
		if (0x100 == (flowAlignment & 0x100) 
			|| expand
			|| this.currentRowWidth + this.columnSpacing + childWidth > lineWidth)
		{
			flushRow(lineWidth, flowAlignment);
		}
		this.currentRowWidth += childWidth;
		if (this.currentRow.size() == 0)
		{
			this.currentRowHeight = childHeight;
		}
		else
		{
			if (this.currentRowHeight < childHeight)
			{
				this.currentRowHeight = childHeight;
			}
			// Spacing is counted only between children, never before the first one.
			this.currentRowWidth += this.columnSpacing;
		}
		this.currentRow.add(child);
		
		// Flush the row when manual line-breaks have been requested:
		if (0x200 == (flowAlignment & 0x200))
		{
			flushRow(lineWidth, flowAlignment);
		}
	}
	
	/**
	 * Finishes and initializes a current row.
	 * 
	 * @param width the available width
	 * @param flowAlignment the flow alignment of the current item
	 */
	private void flushRow(int width, int flowAlignment)
	{
		if (this.currentRow.size() == 0)
		{
			return;
		}
		// Width left over after the children and their gaps, used below for right and centre
		// alignment.
		int availableWidth = width - (this.currentRow.size() - 1) * this.columnSpacing;
		int topIndent = this.yOffset;
		// yOffset gives each row's top edge in order and includes the spacing after this row.
		this.yOffset += this.currentRowHeight + this.rowSpacing;
		// flow the items:
		int x = 0;
		for (int i = 0; i < this.currentRow.size(); i++)
		{
			Component child = (Component)this.currentRow.get(i);
			child.relativeY = topIndent;

			child.relativeX = x;
			if (2048 == (flowAlignment & 2048) )
			{
				child.getItemWidth(width - x, width - x);
			}
			x += child.width;
			availableWidth -= child.width;
		}
		// Check if alignment needs to be done:
		int leftDelta = 0;
		// Alignment follows the flags of the child that caused the flush (0 for the final flush),
		// not the flags of each child in the row: 2 aligns right, 3 centres.
		int align = flowAlignment & 3;
		
		switch(align)
		{
			case 2: 
				leftDelta = availableWidth;
				break;
			case 3: leftDelta = availableWidth >> 1; break;
		}
		// Now position all items:
		for (int i = 0; i < this.currentRow.size(); i++)
		{
			Component child = (Component)this.currentRow.get(i);
			child.relativeX = leftDelta;
			leftDelta += child.width + this.columnSpacing;
			// Move item to the content height when vertical alignment was set:
			if (0x2000 == (flowAlignment & 0x2000))
			{
				// Inside the 0x2000 branch the inner 0x2000 test can never be true, so only the
				// move to contentHeight takes effect.
				child.relativeY = this.contentHeight;
				if (0x2000 != (flowAlignment & 0x2000))
				{
					align = flowAlignment & 0x30;
					switch (align)
					{
						case 0x20:
							child.relativeY += this.currentRowHeight - child.height;
							break;
						case 0x30:
							child.relativeY += (this.currentRowHeight - child.height) >> 1;
						break;
					}
				}
			}
		}
		// contentHeight leaves out the spacing before the first row.
		if (this.rows.size() == 0)
		{
			this.contentHeight += this.currentRowHeight;
		}
		else
		{
			this.contentHeight += this.rowSpacing + this.currentRowHeight;
		}
		if (this.currentRowWidth > this.contentWidth)
		{
			this.contentWidth = this.currentRowWidth;
		}
		this.rows.add(this.currentRow);
		this.currentRowWidth = 0;
		this.currentRowHeight = 0;
		this.currentRow = new CommandList();
	}
	
	/**
	 * Paints the children of all rows.
	 * 
	 * @param child
	 *            the item whose rows are painted
	 * @param parentX
	 *            The x-coordinate relative to the screen where this container
	 *            should be painted.
	 * @param parentY
	 *            The y-coordinate relative to the screen where this container
	 *            should be painted.
	 * @param leftBorder
	 *            The left border.
	 * @param rightBorder
	 *            The right border.
	 * @param graphics
	 *            The graphics object to paint with.
	 */
	public void paintChild(Component child, int parentX, int parentY, int leftBorder, int rightBorder, Graphics graphics)
	{
		int parentClipX = graphics.getClipX();
		int parentClipY = graphics.getClipY();
		int parentClipWidth = graphics.getClipWidth();
		int parentClipHeight = graphics.getClipHeight();
		
		for (int i = 0; i < this.rows.size(); i++)
		{
			CommandList row = (CommandList)this.rows.get(i);
			for (int j = 0; j < row.size(); j++)
			{
				Component item = (Component)row.get(j);
				int x = parentX + item.relativeX;
				int y = parentY + item.relativeY;
				paintItem(item, i, x, y, Math.max(leftBorder, x), Math.min(rightBorder, x + item.width), parentClipX, parentClipY, parentClipWidth, parentClipHeight, graphics);
			}
		}
	}
	
	/**
	 * Finds the next item to present the focus.
	 * 
	 * @param keyCode
	 *            the code of the key that was pressed 
	 * @param gameAction
	 *            the action that is mapped to the key - UP, DOWN, LEFT or RIGHT
	 * @return the item that should be focused or null when the focus should not be moved
	 */
	public Component findNextItem(int keyCode, int gameAction)
	{
		if (this.rows.size() == 0)
		{
			return null;
		}
		Component[] items = this.container.getItems();
		// Special initialization:
		if (super.focusIndex >= items.length  || super.focusIndex == -1)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].appearanceMode != 0)
				{
					focusItem(i, items[i], gameAction);
					return items[i];
				}
			}
		}
		Component currentFocusItem = items[super.focusIndex];
		int x = 0;
		int index = 0;
		for (int i = 0; i < this.rows.size(); i++)
		{
			CommandList row = (CommandList)this.rows.get(i);
			for (int j = 0; j < row.size(); j++)
			{
				Component item = (Component)row.get(j);
				if (item == currentFocusItem)
				{
					x = item.relativeX + (item.width >> 1);
					index = i;
					// Forces the outer loop to end as well once the focused item is found.
					i = 10000;
					break;
				}
			}
		}
		
		Component nextFocusItem = null;
		// Game-action moves are ignored when they come from the numeric keys 2, 8, 6 or 4.
		if (gameAction == Canvas.UP && keyCode != '2')
		{
			// up
			if (this.savedFocusX == -1)
			{
				this.savedFocusX = x;
			}
			// Rows with no focusable child are skipped, looking further in the same direction.
			while (index > 0)
			{
				index--;
				CommandList row = (CommandList)this.rows.get(index);
				nextFocusItem = findClosestInRow(row, this.savedFocusX);
				if (nextFocusItem != null)
				{
					break;
				}
			}
		}
		else if (gameAction == Canvas.DOWN && keyCode != '8')
		{
			// down
			if (this.savedFocusX == -1)
			{
				this.savedFocusX = x;
			}
			while (index < (this.rows.size() - 1) )
			{
				index++;
				CommandList row = (CommandList)this.rows.get(index);
				nextFocusItem = findClosestInRow(row, this.savedFocusX);
				if (nextFocusItem != null)
				{
					break;
				}
			}
		}
		else if (gameAction == Canvas.RIGHT && keyCode != '6')
		{
			// right
			// reset x-coordinate:
			this.savedFocusX = -1;
			nextFocusItem = findNextEnabled(items, true, 1, false);
		}
		else if (gameAction == Canvas.LEFT && keyCode != '4')
		{
			// left
			// reset x-coordinate:
			this.savedFocusX = -1;
			nextFocusItem = findNextEnabled(items, false, 1, false);
		}
		if (nextFocusItem != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] == nextFocusItem)
				{
					focusItem(i, nextFocusItem, gameAction);
					break;
				}
			}
		}
		// In case that no focusable component has currently the focus, set focus to any:
		else if (super.focusIndex >= items.length)
		{
			for (int i = 0; i < items.length; i++)
			{
				Component item = items[i];
				if (item.appearanceMode != 0)
				{
					focusItem(i, item, gameAction);
					return item;
				}
			}
		}
		
		return nextFocusItem;
	}

	/**
	 * Finds the closest item in the given row.
	 * 
	 * @param row the row
	 * @param x the x-coordindate
	 * @return the closest focusable item in the given row
	 */
	private Component findClosestInRow(CommandList row, int x)
	{
		Component candidateFocusItem = null;
		// Starting distance larger than any on-screen offset, so the first focusable child always
		// wins; on equal distances the leftmost one is kept.
		int bestDistance = 60000;
		int centerX = 0;
		for (int i = 0; i < row.size(); i++)
		{
			Component child = (Component)row.get(i);
			// This is the child's horizontal centre, compared with the remembered x.
			centerX = child.relativeX + (child.width >> 1);
			if (child.appearanceMode != 0)
			{

				int distance = x - centerX;
				if (distance < 0)
				{
					distance = -distance;
				}
				if (distance < bestDistance)
				{
					bestDistance = distance;
					candidateFocusItem = child;
				}
			}
		}
		return candidateFocusItem;
	}
}
