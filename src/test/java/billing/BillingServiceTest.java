package billing;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class BillingServiceTest {

    @After
    public void unpaidAgain() {
        BillingService.paidForTests = false;
    }

    @Test
    public void answersUnpaidOnce() {
        BillingService service = new BillingService();
        assertEquals(BillingService.WAITING, service.poll());
        service.request(8, 2);
        assertEquals(BillingService.UNPAID, service.poll());
        assertEquals(BillingService.WAITING, service.poll());
    }

    @Test
    public void answersPaidOnlyWhenATestSaysSo() {
        BillingService.paidForTests = true;
        BillingService service = new BillingService();
        service.request(12, 2);
        assertEquals(BillingService.PAID, service.poll());
    }
}
