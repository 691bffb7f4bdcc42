/*
 * Menu screen for the 6ks ad set. onCreate hides ads, inflates activity_ad_ixtano_6ks, makes this
 * activity the listener for four numbered buttons and a centre button, and shows a long toast.
 * onClick sends btn1 through btn4 to AdKS6Ixtano1Activity through AdKS6Ixtano4Activity, each with
 * an empty title. btnCenter opens the same fixed web address the ad pages use.
 */
package pl.ixtano.event.current;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import pl.ixtano.event.ConfAssetManager;
import pl.ixtano.event.ConfBaseActivity;
import pl.ixtano.event.kfepta.R;

public class AdKS6IxtanoActivity extends ConfBaseActivity implements View.OnClickListener {

    private ConfAssetManager assetManager;

    public static void startActivity(Context context, String title) {
        Intent intent = new Intent(context, AdKS6IxtanoActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra("hideAds", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setAdsVisibility(false);
        setContentView(R.layout.activity_ad_ixtano_6ks);

        assetManager = ((ConfApplication) getApplicationContext()).getConfAssetManager();

        // All five ids must exist in activity_ad_ixtano_6ks, or the null lookup makes
        // setOnClickListener throw.
        Button btn1 = (Button) findViewById(R.id.btn1);
        Button btn2 = (Button) findViewById(R.id.btn2);
        Button btn3 = (Button) findViewById(R.id.btn3);
        Button btn4 = (Button) findViewById(R.id.btn4);
        Button btnCenter = (Button) findViewById(R.id.btnCenter);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btnCenter.setOnClickListener(this);

        Toast.makeText(this, R.string.place_your_add_here, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // One listener serves all five buttons, so the view id selects the action; any unlisted id
        // falls to the default branch and does nothing.
        switch (v.getId()) {
            case R.id.btn1:
                // The empty string fills EXTRA_TITLE; the ad page's own code does not read that
                // extra.
                AdKS6Ixtano1Activity.startActivity(this, "");
                break;
            case R.id.btn2:
                AdKS6Ixtano2Activity.startActivity(this, "");
                break;
            case R.id.btn3:
                AdKS6Ixtano3Activity.startActivity(this, "");
                break;
            case R.id.btn4:
                AdKS6Ixtano4Activity.startActivity(this, "");
                break;
            // The centre button skips the numbered pages and goes straight to the web address,
            // just as tapping an ad page's background does.
            case R.id.btnCenter:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://vendor.example/"));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

}
