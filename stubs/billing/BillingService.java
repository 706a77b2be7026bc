/*
 * STAND-IN for the operator's billing service, which is not part of this project.
 *
 * The game buys its level unlocks and the save-point contract through that service. It is not
 * rebuilt here: this stand-in bills nothing and answers every request UNPAID.
 */
package billing;

public class BillingService {

    public static final int WAITING = 0;
    public static final int PAID = 1;
    public static final int UNPAID = 2;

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
        return answer();
    }

    /** The stand-in never bills, so every answer is UNPAID. */
    protected int answer() {
        return UNPAID;
    }
}
