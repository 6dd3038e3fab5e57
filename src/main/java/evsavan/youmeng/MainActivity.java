/*
 * Hosts the app's three bottom tabs (shops, cart, me) as fragments and keeps the radio bar, icons
 * and colors in step with the shown one. Checking a radio button runs the listener, which calls
 * setActiveIndex to swap the fragment and restyle the bar; onResume re-checks the button for
 * intentIndex, which onNewIntent can set from an "index" extra. A launch URI carrying skuId and
 * storeId opens the goods details screen on top. The static instance gives other code a handle to
 * the live activity.
 */
package evsavan.youmeng;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quabevio.cart.CartFragment;
import com.quabevio.home.ShopsFragment;
import com.quabevio.home.goods.GoodsDetailsActivity;
import com.quabevio.me.UserCentreFragment;

public class MainActivity extends FragmentActivity {

    /**
     * Set in onCreate and cleared when that instance is destroyed.
     */
    public static MainActivity instance;

    /**
     * 底部Tab
     */
    RadioGroup tabbar;
    /**
     * 底部Tab按钮
     */
    RadioButton shopsButton;
    RadioButton cartButton;
    RadioButton meButton;

    /**
     * Fragments
     */
    Fragment shopsFragment;
    Fragment cartFragment;
    Fragment meFragment;
    Fragment[] fragments;

    /**
     * 当前激活的Index
     */
    int activeIndex;

    /**
     * Sets the drawable above the button text; bounds are set first because setCompoundDrawables
     * draws with the drawable's own bounds, which would otherwise be empty.
     */
    void setRadioButtonBitmap(RadioButton button, int resourceId) {
        Drawable drawable = getResources().getDrawable(resourceId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        button.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * 切换到指定Tab, 并设置底部按钮状态
     */
    public void setActiveIndex(int index) {
        activeIndex = index;
        // Kept equal to activeIndex so a later onResume re-selects the tab already shown, unless
        // onNewIntent changes it in between.
        intentIndex = index;
        // index must be 0, 1 or 2; other values throw here since fragments has three entries.
        Fragment currentFragment = fragments[index];
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_container, currentFragment).addToBackStack(null).commit();
        // Only the cart tab uses the selected tabbar background; shops and me both use the
        // unselected one.
        if (activeIndex == 0) {
            setRadioButtonBitmap(shopsButton, R.drawable.home_selected);
            setRadioButtonBitmap(cartButton, R.drawable.cart_unselected);
            setRadioButtonBitmap(meButton, R.drawable.me_unselected);

            cartButton.setTextColor(getResources().getColor(R.color.tabbar_text));
            shopsButton.setTextColor(getResources().getColor(R.color.foreground));
            meButton.setTextColor(getResources().getColor(R.color.tabbar_text));
            tabbar.setBackgroundResource(R.drawable.tabbar_cart_unselected);
        } else if (activeIndex == 1){
            setRadioButtonBitmap(cartButton, R.drawable.cart_selected);
            setRadioButtonBitmap(shopsButton, R.drawable.home_unselected);
            setRadioButtonBitmap(meButton, R.drawable.me_unselected);
            cartButton.setTextColor(getResources().getColor(R.color.foreground));
            shopsButton.setTextColor(getResources().getColor(R.color.tabbar_text));
            meButton.setTextColor(getResources().getColor(R.color.tabbar_text));
            tabbar.setBackgroundResource(R.drawable.tabbar_cart_selected);
        } else {
            setRadioButtonBitmap(meButton, R.drawable.me_selected);
            setRadioButtonBitmap(cartButton, R.drawable.cart_unselected);
            setRadioButtonBitmap(shopsButton, R.drawable.home_unselected);

            cartButton.setTextColor(getResources().getColor(R.color.tabbar_text));
            shopsButton.setTextColor(getResources().getColor(R.color.tabbar_text));
            meButton.setTextColor(getResources().getColor(R.color.foreground));
            tabbar.setBackgroundResource(R.drawable.tabbar_cart_unselected);
        }
    }

    /**
     * The tab onResume selects: the active one, or the "index" extra of a new intent (0, shops, if
     * it has none).
     */
    int intentIndex;

    @Override
    protected void onResume() {
        super.onResume();
        // Any value other than 0 or 1, e.g. an extra of 5, selects the me tab.
        if (intentIndex == 0) {
            tabbar.check(R.id.tabbar_button_shops);
        } else if (intentIndex == 1){
            tabbar.check(R.id.tabbar_button_cart);
        } else {
            tabbar.check(R.id.tabbar_button_me);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only records the wanted tab; onResume, which runs after this, does the switch. A missing
        // extra gives 0.
        intentIndex = intent.getIntExtra("index", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        /**
         * 初始化Fragments
         */
        shopsFragment = new ShopsFragment();
        cartFragment = new CartFragment();
        meFragment = new UserCentreFragment();
        // Order fixes the tab indexes: 0 shops, 1 cart, 2 me, matching setActiveIndex and
        // onResume.
        fragments = new Fragment[]{shopsFragment, cartFragment, meFragment};

        /**
         * 初始化Button
         */
        tabbar = (RadioGroup) findViewById(R.id.tabbar);
        shopsButton = (RadioButton) findViewById(R.id.tabbar_button_shops);
        cartButton = (RadioButton) findViewById(R.id.tabbar_button_cart);
        meButton = (RadioButton) findViewById(R.id.tabbar_button_me);
        /**
         * 默认选中第一个
         */
        setActiveIndex(0);

        /**
         * 监听选中状态变化
         */
        tabbar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Registered after the initial setActiveIndex(0), so that first switch runs directly
            // rather than through this listener.
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Maps the checked button id to its fragment index; any other id is ignored.
                if (id == R.id.tabbar_button_cart) {
                    setActiveIndex(1);
                } else if (id == R.id.tabbar_button_shops) {
                    setActiveIndex(0);
                } else if (id == R.id.tabbar_button_me) {
                    setActiveIndex(2);
                }
            }
        });
        // A launch URI such as ?skuId=12&storeId=3 opens GoodsDetailsActivity with goodsId "12"
        // and storeId "3"; if either parameter is missing nothing is started and the shops tab
        // stays.
        Uri uri = getIntent().getData();
        if (uri != null) {
            String sku = uri.getQueryParameter("skuId");
            String storeId = uri.getQueryParameter("storeId");
            if (sku != null && storeId != null) {
                Intent intent = new Intent(this, GoodsDetailsActivity.class);
                intent.putExtra("goodsId", sku);
                intent.putExtra("storeId", storeId);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when still pointing at this object, so a newer instance that already
        // replaced it is left in place.
        if (instance == this)
            instance = null;
    }

    @Override
    public void onBackPressed() {
        // Back from another tab returns to shops through the listener; back on shops closes the
        // activity.
        if (activeIndex == 0) {
            finish();
        } else {
            tabbar.check(R.id.tabbar_button_shops);
        }
    }
}
