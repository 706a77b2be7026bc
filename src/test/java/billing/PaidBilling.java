package billing;

/** Test code only: a billing service that answers PAID, put in place by Harness.billing. */
public class PaidBilling extends BillingService {

    protected int answer() {
        return PAID;
    }
}
