/*
 * Drives UserPayActivity, opened from MainActivity after logging in as the shop, against members
 * held by the test server. check() fills in the phone, the total and the non-discounted amount,
 * then taps the single button. Its label carries the state: 重新计算 while the inputs differ from the
 * last computation, and 支付 once the shown amounts match them, when a tap pays. The tests then read
 * the computed fields or the members' coin and point balances on the server.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.lanbetra.xikou.shop.ui.pay.UserPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserPayTest extends ShopTestSupport {

    private static String text(UserPayActivity pay, int id) {
        return ((TextView) pay.findViewById(id)).getText().toString();
    }

    private UserPayActivity check(String mobile, String total, String notDiscounted) throws Exception {
        LoginTest.logIn("13800000001", "123456");
        tap(follow(MainActivity.class), R.id.user_money_pay);
        UserPayActivity pay = follow(UserPayActivity.class);
        type(pay, R.id.user_pay_phone, mobile);
        type(pay, R.id.user_pay_sum_money, total);
        type(pay, R.id.user_pay_no_discount, notDiscounted);
        tap(pay, R.id.user_pay_btn);
        return pay;
    }

    @Test
    public void aMemberPaysTheDiscountWithCoins() throws Exception {
        // Worked numbers: of 100, 20 is not discounted, so the discount applies to 80. 16.00 is
        // saved and 84.00 paid, 16 coins cover the saving and 84 points are earned. A balance of
        // 34 coins afterwards means the member had 50.
        UserPayActivity pay = check("13700000001", "100", "20");
        waitFor(() -> text(pay, R.id.user_pay_btn).equals("支付"));
        assertEquals("￥84.00元", text(pay, R.id.user_pay_needmoney));
        assertEquals("16.00元", text(pay, R.id.user_pay_savemoney));
        assertEquals("16个", text(pay, R.id.user_pay_needkb));
        assertEquals("84分", text(pay, R.id.user_pay_dis_score));

        // With nothing exempt, the whole 100 is discounted, so 80.00 is due. Editing any field
        // switches the button back to 重新计算.
        type(pay, R.id.user_pay_no_discount, "0");
        assertEquals("重新计算", text(pay, R.id.user_pay_btn));
        tap(pay, R.id.user_pay_btn);
        assertEquals("￥80.00元", text(pay, R.id.user_pay_needmoney));
        type(pay, R.id.user_pay_no_discount, "20");
        tap(pay, R.id.user_pay_btn);
        assertEquals("支付", text(pay, R.id.user_pay_btn));

        tap(pay, R.id.user_pay_btn);
        // Waits until the latest dialog is the result dialog holding btn_card_ok, not an earlier
        // one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_ok) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals("支付成功", ((TextView) done.findViewById(R.id.content_text)).getText().toString());
        assertEquals("34", server.member("13700000001").get("xkb"));
        assertEquals("84", server.member("13700000001").get("points"));
    }

    @Test
    public void aChangedPhoneIsVerifiedAndAChangedAmountComputedAgain() throws Exception {
        UserPayActivity pay = check("13700000001", "100", "20");
        waitFor(() -> text(pay, R.id.user_pay_btn).equals("支付"));
        // The amount "." keeps the button at 重新计算 through the phone change and change back.
        // Restoring the last computed amount brings back 支付 without a new computation.
        type(pay, R.id.user_pay_sum_money, ".");
        type(pay, R.id.user_pay_phone, "13700000002");
        type(pay, R.id.user_pay_phone, "13700000001");
        assertEquals("重新计算", text(pay, R.id.user_pay_btn));
        type(pay, R.id.user_pay_sum_money, "100");
        assertEquals("支付", text(pay, R.id.user_pay_btn));

        type(pay, R.id.user_pay_phone, "13700000002");
        type(pay, R.id.user_pay_sum_money, "50");
        tap(pay, R.id.user_pay_btn);
        // Member 13700000002 paying 50 with nothing exempt pays 48.50: a 1.50 saving covered by 2
        // coins.
        waitFor(() -> text(pay, R.id.user_pay_needmoney).equals("￥48.50元"));
        assertEquals("2个", text(pay, R.id.user_pay_needkb));
        assertEquals("支付", text(pay, R.id.user_pay_btn));
    }

    @Test
    public void aWrongNumberAndTooFewCoinsAreRefused() throws Exception {
        UserPayActivity pay = check("1370000", "100", "");
        assertEquals("请正确输入用户的手机号", latestToast());
        Thread.sleep(500);
        pause();
        // A 7-digit number is refused, and the member panel stays hidden.
        assertEquals(View.GONE, pay.findViewById(R.id.user_pay_info_ly).getVisibility());

        type(pay, R.id.user_pay_phone, "13700000002");
        tap(pay, R.id.user_pay_btn);
        waitFor(() -> text(pay, R.id.user_pay_btn).equals("支付"));
        // This member needs 5 coins but the server holds only 3, so paying is refused and the
        // balance stays 3.
        assertEquals("5个", text(pay, R.id.user_pay_needkb));
        tap(pay, R.id.user_pay_btn);
        assertTrue(latestToast().startsWith("用户喜扣币余额不足"));
        assertEquals("3", server.member("13700000002").get("xkb"));
    }
}
