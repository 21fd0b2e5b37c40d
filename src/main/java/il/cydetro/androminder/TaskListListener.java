/*
 * Callbacks from task list rows: row, category and progress clicks, and expanded-row buttons.
 */
package il.cydetro.androminder;

import il.cydetro.model.Task2;

interface TaskListListener {
	void onItemClicked(int position);

	void onCategoryClicked();
	void onProgressClicked(Task2 task);

	void onEditTask(Task2 task);
	void onShareTask(Task2 task);
	void onShowTask(Task2 task);

	void onDeleteSelected();
}
