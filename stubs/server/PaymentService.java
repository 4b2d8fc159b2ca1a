// Stand-in for the payment service behind the app server's orders (part of StandInServer). No payment can be
// made here, so every charge is answered unpaid.
package server;

public class PaymentService {
    public static final String UNPAID = "unpaid";

    /** Asks for an order's amount (in fen) to be paid; the answer is always unpaid. */
    String charge(String orderId, int amount) {
        return UNPAID;
    }
}
