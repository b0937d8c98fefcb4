/*
 * Records in a static flag that main was called, so other code in the same JVM can check
 * receivedCall.
 */
package soltevan.calculator.util;

public class UpdateStub {
	public static boolean receivedCall = false;

	public static void main(String[] args) {
		receivedCall = true;
	}
}
