// Stand-in for Apple's QuickTime for Java (quicktime.QTSession), which the
// Processing 1 camera needed: there is nothing to open here.
package quicktime;

public class QTSession {

	public static void open() throws QTException {
	}
}
