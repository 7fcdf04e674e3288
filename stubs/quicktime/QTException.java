// Stand-in for Apple's QuickTime for Java error (quicktime.QTException).
package quicktime;

public class QTException extends Exception {
}
