package unnamed;

/**
 * Screen layout origin shared by full-screen views: the y at which their content starts.
 * Views draw from the top of the screen, so it is 0.
 */
public class Layout {
	/** Top of the content area; a view's own offsets (header, margins) are added to it. */
	public static int topY = 0;
}
