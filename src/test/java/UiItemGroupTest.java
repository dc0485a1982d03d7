import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ItemGroup's grid layout (a column count in the style, as the text field's symbol table has). */
public class UiItemGroupTest {

	/** Five items in three columns take two rows: a full one and a partial one below it. */
	@Test
	public void fiveItemsInThreeColumnsTakeTwoRows() throws Exception {
		ItemGroup grid = new ItemGroup();
		// 3 equal columns (keys 4 and 5, as the symbol table's style); the gap between rows is padY (2)
		grid.loadStyle(new PropertyTable(0, 0, 0, 0, 1, 1, 1, 1, 2, 4, 0, 0, null, null, null, null,
				new short[] { 4, 5 }, new Object[] { new Integer(3), "equal" }));
		ControlBase group = new ControlBase(false);
		PropertyTable plain = new PropertyTable(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, null, null);
		for (int i = 0; i < 5; i++) {
			ControlBase cell = new ControlBase(false, plain);
			cell.setItemSize(20, 10);
			group.add(cell);
		}
		grid.layout(group, 176, 176);
		assertEquals(2, JobHarness.get(grid, "rowCount"));
		assertEquals(Boolean.TRUE, JobHarness.get(grid, "verticalNav"));
		assertEquals(10 + 2, group.getItem(3).y);
		assertEquals(10 + 2 + 10, grid.layoutId);
	}
}
