/**
 * Menus shown in Cursor's menu box. A menu is {codes, {mask, mask, kind, selected code index},
 * -, -, -, title codes}.
 */
public final class Forms {
	/**
	 * Command 0 creates a menu from args {codes, state, title codes}, 1 lays it out from
	 * args {{x, y, w, h, flags}}, 3 keeps its selection in step with the box; 2 draws nothing,
	 * since MenuScreen draws every menu kind.
	 */
	public static Object[] dispatch(int formId, int cmd, Object[] args, Object[] form) {
		switch (cmd) {
			case 0: {
				form = new Object[6];
				form[0] = args[0];
				form[1] = args[1];
				form[5] = args[2];
				// Labels and titles are built only after form holds its codes, state and title
				// codes.
				String[] labels = (String[]) Config.buildMenuLabels(formId, 0, form);
				String[] titles = (String[]) Config.buildMenuLabels(formId, 1, form);
				Cursor.showOptions(labels, ((int[]) form[1])[1], titles == null ? null : titles[0], titles == null ? null : titles[1]);
				// The box selection is set from the state after it is filled, and again after
				// every layout.
				select(form);
				break;
			}
			case 1: {
				int[] bounds = (int[]) args[0];
				Cursor.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4]);
				select(form);
				break;
			}
			case 3: {
				// Only box type 1 copies its selection back into the state.
				if (Cursor.boxType == 1) {
					((int[]) form[1])[3] = Cursor.itemIds[Cursor.selectedIndex];
				}
				break;
			}
		}
		return form;
	}

	/** Moves the box to the row of the menu's selected code. */
	private static void select(Object[] form) {
		int selected = ((int[]) form[1])[3];
		// No break: with repeated codes the last matching row wins; an absent code leaves the box
		// where it is.
		for (int k = 0; k < Cursor.itemIds.length; k++) {
			if (Cursor.itemIds[k] == selected) {
				Cursor.moveSelection(k);
			}
		}
	}
}
