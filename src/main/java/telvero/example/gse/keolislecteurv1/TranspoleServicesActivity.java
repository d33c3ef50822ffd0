/*
 * Screen that shows a fixed set of four service tiles in a two-column grid through
 * ServicesAdapter. The list is built in code each time onCreate runs, so adding or reordering a
 * tile means editing buildServiceList. Back goes up to the declared parent activity, reusing it
 * with CLEAR_TOP and SINGLE_TOP.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import telvero.example.gse.keolislecteurv1.adapter.ServicesAdapter;
import telvero.example.gse.keolislecteurv1.model.ServiceItem;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

import org.json.JSONObject;

public class TranspoleServicesActivity extends BaseActivity
{

    /**
     * Build up a list of Service with preset contents
     * @return the generated service list
     */
    private List<ServiceItem> buildServiceList()
    {
        // Each item holds a title, a subtitle and a drawable id; the order here is the grid order,
        // filled row by row, so items 0 and 1 form the first row.
        List<ServiceItem> serviceList = new ArrayList<>();

        serviceList.add(new ServiceItem("Application Transora", "Télécharger l'application Transora", R.drawable.ilevia_white));
        serviceList.add(new ServiceItem("Nous contacter", "Nous contacter par email", R.drawable.service_mail_white));
        serviceList.add(new ServiceItem("Tutoriel", "Revoir le tutoriel", R.drawable.slideshow_white));
        serviceList.add(new ServiceItem("Site web", "Aller sur notre site web", R.drawable.world_white));
        return serviceList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transpole_services);
        List<ServiceItem> serviceList = buildServiceList();

        // A span count of 2 gives two tiles per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        // main recyclerview for the services
        RecyclerView serviceRecycler = findViewById(R.id.recycler_view_transpole_services);
        // setHasFixedSize lets RecyclerView skip re-measuring itself when items change; the list
        // is not changed after this point.
        serviceRecycler.setHasFixedSize(true);
        serviceRecycler.setLayoutManager(layoutManager);

        ServicesAdapter transpoleServicesAdapter = new ServicesAdapter(this, serviceList);

        serviceRecycler.setAdapter(transpoleServicesAdapter);
    }

    @Override
    public void onCardTypeDetected(AbstractCard.TagType tagType) {

    }

    @Override
    public void onButtonClicked(int id) {

    }

    @Override
    public void onCardProcessed(JSONObject jsonObject, boolean status, String message) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // extend_nav_6 is consumed with no action and returns true; every other item goes to
            // the base class.
            case R.id.extend_nav_6:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Same up navigation as the back handling in the settings screen: an existing parent is
        // brought forward, then base back handling runs.
        Intent intent = NavUtils.getParentActivityIntent(this);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NavUtils.navigateUpTo(this, intent);
        super.onBackPressed();
    }

    @Override
    public String getScreenTitle() {
        return "Mes services Transora";
    }
}
