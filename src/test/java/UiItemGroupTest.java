import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** ItemGroup's grid layout (a column count in the style, as the text field's symbol table has). */
public class UiItemGroupTest {
	private static final PropertyTable PLAIN = new PropertyTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, null, null);

	/** 3 columns (key 4) sized to their items; the gap between rows is padY (2). */
	private static final PropertyTable THREE_COLUMNS = new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 2, 4, 0, 0, null, null,
			null, null, new short[] { 4 }, new Object[] { new Integer(3) });

	/** A group of five 20 x 10 cells. */
	private static ControlBase fiveCells() {
		ControlBase group = new ControlBase(false);
		for (int i = 0; i < 5; i++) {
			ControlBase cell = new ControlBase(false, PLAIN);
			cell.setItemSize(20, 10);
			group.add(cell);
		}
		return group;
	}

	/** Five items in three columns take two rows: a full one and a partial one below it. */
	@Test
	public void fiveItemsInThreeColumnsTakeTwoRows() throws Exception {
		ItemGroup grid = new ItemGroup();
		// 3 equal columns (keys 4 and 5, as the symbol table's style); the gap between rows is padY (2)
		grid.loadStyle(new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 2, 4, 0, 0, null, null, null, null,
				new short[] { 4, 5 }, new Object[] { new Integer(3), "equal" }));
		ControlBase group = fiveCells();
		grid.layout(group, 176, 176);
		assertEquals(2, JobHarness.get(grid, "rowCount"));
		assertEquals(Boolean.TRUE, JobHarness.get(grid, "verticalNav"));
		assertEquals(10 + 2, group.getItem(3).y);
		assertEquals(10 + 2 + 10, grid.contentHeight);
	}

	/** Auto-sized columns whose natural widths fit count the partial last row once. */
	@Test
	public void autoSizedGridCountsItsPartialLastRowOnce() {
		ItemGroup grid = new ItemGroup();
		grid.loadStyle(THREE_COLUMNS);
		ControlBase group = fiveCells();
		grid.layout(group, 176, 176);
		assertEquals(10 + 2 + 10, grid.contentHeight);
	}

	/** With wrapping off, DOWN on the last row and UP on the first row leave the focus where it is. */
	@Test
	public void gridWithoutWrappingKeepsTheFocusAtItsEdges() {
		ControlBase group = new ControlBase(null, false, THREE_COLUMNS, -1);
		group.wrapAround = false;
		for (int i = 0; i < 6; i++) {
			FormItem cell = new FormItem(null, 0, 3, PLAIN) {};
			cell.setItemSize(20, 10);
			group.add(cell);
		}
		group.measure(176, 176);
		group.setItem(4, group.getItem(4), 0);
		group.handleKey(0, Canvas.DOWN);
		assertEquals(4, group.focusIndex);
		group.setItem(1, group.getItem(1), 0);
		group.handleKey(0, Canvas.UP);
		assertEquals(1, group.focusIndex);
	}
}
