/*
 * Fourth full-screen ad page, inflating activity_ad_ixtano_6ks_4, with the same launch, ad-hiding
 * and click wiring as the other three pages. Its single listener on bg_ad_main sends a fixed web
 * address to an external viewer.
 */
package pl.ixtano.event.current;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import pl.ixtano.event.ConfAssetManager;
import pl.ixtano.event.ConfBaseActivity;
import pl.ixtano.event.kfepta.R;

public class AdKS6Ixtano4Activity extends ConfBaseActivity implements View.OnClickListener {

    private ConfAssetManager assetManager;

    public static void startActivity(Context context, String title) {
        Intent intent = new Intent(context, AdKS6Ixtano4Activity.class);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra("hideAds", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setAdsVisibility(false);
        setContentView(R.layout.activity_ad_ixtano_6ks_4);

        assetManager = ((ConfApplication) getApplicationContext()).getConfAssetManager();

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.bg_ad_main);
        rl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bg_ad_main) {
            // startActivity throws ActivityNotFoundException when no installed app can handle this
            // view intent.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://vendor.example/"));
            startActivity(intent);
        }
    }

}
