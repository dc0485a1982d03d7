/**
 * Sorts an array in place by the toString() text of its elements, using insertion passes with gap
 * 3 and then gap 1; elements must be non-null.
 */
public final class ShellSorter {
	private static final ShellSorter instance = new ShellSorter();

	private ShellSorter() {
	}

	public static void sort(Object[] arr) {
		int d = 3;
		do {
			for (int i = 0; i < arr.length; i++) {
				int j = i;
				Object temp = arr[i];
				for (; j >= d
				        && arr[j - d].toString().compareTo(temp.toString()) > 0; j -= d)
					arr[j] = arr[j - d];
				arr[j] = temp;
			}
			if (d == 1)
				break;
			d >>= 1;
		} while (true);
	}
}
