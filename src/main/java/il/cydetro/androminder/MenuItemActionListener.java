/*
 * Callbacks for a list row's edit and delete buttons, given the row position.
 */
package il.cydetro.androminder;

interface MenuItemActionListener {
	void onEdit(int position);
	void onDelete(int position);
}
