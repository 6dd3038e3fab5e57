/*
 * Shows a swipeable banner of three guide images, one full-screen ImageView per drawable, and
 * closes itself when the last image is tapped. The adapter reads every page from GuideImageIds, so
 * its count and indexes follow that array.
 */
package evsavan.youmeng;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvato.bannerview.bannerview.BannerView;
import com.syvato.bannerview.bannerview.BannerViewAdapter;
import com.syvato.bannerview.bannerview.OnItemClickListener;

public class GuidePageActivity extends Activity{
    BannerView guideBanner;
    /**
     * Order is page order; position 2 below is the last entry, guide3.
     */
    int[] GuideImageIds = {R.drawable.guide1, R.drawable.guide2, R.drawable.guide3};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        guideBanner = (BannerView) findViewById(R.id.guide_banner);
        guideBanner.setAdapter(new BannerViewAdapter() {
            @Override
            public View getView(int index) {
                ImageView mImageView = new ImageView(GuidePageActivity.this);
                // Each page fills the banner in both directions.
                ViewGroup.LayoutParams mlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mImageView.setLayoutParams(mlp);
                mImageView.setImageResource(GuideImageIds[index]);
                return mImageView;
            }

            @Override
            public Object getItem(int index) {
                // Returns the drawable resource id, boxed, as the item.
                return GuideImageIds[index];
            }

            @Override
            public int getCount() {
                return GuideImageIds.length;
            }
        });
        guideBanner.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onClicked(View v, int position) {
                // Tapping the first or second image does nothing; only the third finishes the
                // activity.
                if (position == 2) {
                    finish();
                }
            }
        });

    }
}
