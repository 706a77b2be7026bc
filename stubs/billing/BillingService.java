/*
 * STAND-IN for the operator's billing service, which is not part of this project.
 *
 * The game buys its level unlocks and the save-point contract through that service. It is not
 * rebuilt here: this stand-in bills nothing and answers every request UNPAID. Only test code
 * (src/test/java) may make it answer PAID, through paidForTests; no main code touches that field.
 */
package billing;

public final class BillingService {

    public static final int WAITING = 0;
    public static final int PAID = 1;
    public static final int UNPAID = 2;

    /** For tests only: when true, requests are answered PAID. Main code never sets this. */
    public static boolean paidForTests;

    private boolean asked;

    /** Asks for a charge at billing point point, count times; the answer comes through poll. */
    public void request(int point, int count) {
        asked = true;
    }

    /** WAITING until a request is answered; then its answer, once. */
    public int poll() {
        if (!asked) {
            return WAITING;
        }
        asked = false;
        return paidForTests ? PAID : UNPAID;
    }
}
