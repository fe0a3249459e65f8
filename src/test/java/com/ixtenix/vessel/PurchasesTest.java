package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.server.LocalServer;
import com.ixtenix.talkingfriends.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The catalogue, a purchase the store does not grant, and a verified one that makes the user paying. */
@RunWith(AppTestRunner.class)
public class PurchasesTest {

    /** A paying store, defined here only: every flow ends in a purchase of the asked product. */
    private static final IabHelper.Store PAYING = (itemType, sku, payload) -> new Purchase(itemType,
            new JSONObject().put("orderId", "GPA.1").put("productId", sku).put("purchaseTime", 1000L)
                    .put("purchaseToken", "tok-1").toString(), "sig");

    private AppDriver driver;

    @After
    public void tearDown() {
        IabHelper.store = IabHelper.UNPAID;
        driver.stop();
    }

    @Test
    public void catalogueFailedBuyAndPayingUser() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.passFirstRunGates();
        assertTrue(driver.printed("ENGINE NativeInterface._PurchasesReady({\"purchases\": [{\"purchaseId\":\"com.ixtenix.o7vessel.coins100\",\"localisedPrice\":\"0.99 USD\""));

        driver.run("performBuy com.ixtenix.o7vessel.coins100");
        driver.run("wait 500");
        assertTrue(driver.printed("ENGINE NativeInterface._HandleFailedPurchase({\"purchaseId\":\"com.ixtenix.o7vessel.coins100\""));
        assertEquals(false, driver.callEngine("userIsPayingUser"));

        // A store that takes the money is still not enough: the receipt check refuses the purchase
        // (400), and the refusal is kept for that purchase token.
        IabHelper.store = PAYING;
        driver.server.handle("/rest/receipts/", r -> new LocalServer.Response(200, "{\"responseCode\":400}"));
        driver.run("performBuy com.ixtenix.o7vessel.removeads");
        driver.run("wait 2000");
        assertTrue(driver.app.getSharedPreferences("verifyIapCache", 0).getBoolean("com.ixtenix.o7vessel.removeadstok-1", false));
        assertEquals(false, driver.callEngine("userIsPayingUser"));

        // A verified purchase of "remove ads" makes the user paying and takes the banners off.
        EventBus.getInstance().fireEvent(-202, new PurchaseStateChangeData("order-1", PurchaseManager.PurchaseState.PURCHASED,
                "com.ixtenix.o7vessel.removeads", 0, 0, "", false, "token-1"));
        driver.run("wait 200");
        assertEquals(true, driver.callEngine("userIsPayingUser"));
        FrameLayout banner = driver.top().findViewById(driver.app.getResources()
                .getIdentifier("main_banner_view", "id", driver.app.getPackageName()));
        assertEquals(0, banner.getChildCount());

        driver.run("network off");
        driver.run("performBuy com.ixtenix.o7vessel.coins100");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.NoInternetConnectionDialog"));
    }
}
