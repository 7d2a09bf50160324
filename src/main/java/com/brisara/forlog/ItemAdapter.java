/*
 * Binds the rows of a drag-and-drop list. Each item is a pair of a numeric id and a text record,
 * and every bind splits the record into fields to choose an icon, a row tag and an HTML label. The
 * library first calls onCreateViewHolder, whose ViewHolder constructor copies two preference
 * values and the Context into adapter fields, and only then onBindViewHolder, which needs that
 * Context to decode icons. The next and see icons of a row parse the same record again at the
 * holder's current position, commit one preference value, and then start DetailActivity or
 * SeeGroupingActivity.
 */
package com.brisara.forlog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.Pair;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

/**
 * The row icon depends on record fields checked in a fixed order: the see flag, then the grouping
 * field, then type, isNew and esito, and for grouped rows and ungrouped S1 rows also colore. The
 * parsed fields live in adapter-wide fields, not in the holder, so after any bind they describe
 * only the row bound most recently.
 */
public class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {

    /**
     * Holds the list reference the constructor received. Inside this class it is only assigned;
     * binding, ids and clicks all read the library's mItemList instead.
     */
    public ArrayList<Pair<Long, String>> lista;

    /**
     * Layout resource inflated for every row. It must contain views with the ids text, image,
     * see_list and next, because the ViewHolder constructor looks them up and attaches listeners
     * to next and see without null checks.
     */
    private int mLayoutId;
    /**
     * Id of the view inside each row that the library treats as the drag grab handle. It is passed
     * to the superclass constructor of every holder.
     */
    private int mGrabHandleId;

    /**
     * Filled by each ViewHolder constructor from the FILE_NAME preferences. Its value therefore
     * reflects the preferences as they stood when the newest holder was created, not when a row
     * was bound or clicked.
     */
    public String id_azienda;
    public int id_utente;
    /**
     * Set by each ViewHolder constructor and used by onBindViewHolder and both click handlers. A
     * holder is always created before it is bound, so this field is set before the first
     * decodeResource call reads it.
     */
    public Context context;

    /**
     * Parsed from the record of the row being bound, taken from indices 0 to 3 and 6 to 8 of the
     * split string. Binding row B overwrites whatever row A left here. The click handlers split
     * the record again instead of reading these fields, which keeps each click tied to its own
     * row.
     */
    public String document_id, bordero_id, testo_lista, type, colore, grouping, see;
    /**
     * Integers parsed from indices 4 and 5. The icon switches handle esito 0, 1 and 2 and isNew 0
     * and 1; any other value selects no icon.
     */
    public int esito, isNew;

    SQLiteDatabase db;
    public static final String DBNAME = "DATABASE_FORLOG";
    /**
     * Absolute path built by appending DBNAME to the app's databases directory, which gives
     * /data/data/com.brisara.forlog/databases/DATABASE_FORLOG.
     */
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/" + DBNAME;

    /**
     * Name of the private SharedPreferences file. The holder constructor reads it, and both click
     * handlers write to it.
     */
    public static final String FILE_NAME = "MYFILE";

    /**
     * Takes the items as (id, record) pairs together with the row layout id and the grab handle
     * id. mLayoutId and mGrabHandleId must be set before any holder exists, and they are, because
     * the constructor runs before the library creates holders.
     */
    public ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId,
                       boolean dragOnLongPress) {

        super();

        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        // With stable ids, RecyclerView and the drag library identify rows through getUniqueItemId
        // rather than by position, so a row that is moved keeps its identity. This requires the
        // first value of every pair to be distinct within the list.
        setHasStableIds(true);

        // Hands the list to DragItemAdapter, which exposes it to this class as mItemList. Binding,
        // getUniqueItemId and both click handlers read their items from there.
        setItemList(list);

        lista = list;
    }

    /**
     * Inflates one row from mLayoutId and wraps it in a new ViewHolder. The holder installs its
     * click listeners once, so a recycled holder keeps the same listeners across binds, and those
     * listeners look up their item when the click happens.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself. The parent
        // is still passed so that the row's layout params are generated for it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Splits the record at position into nine fields. It then walks nested switches to pick one
     * bitmap for the image view, sets the visibility of the see icon and the tag of the text view,
     * and finally fills in the label. Each bind decodes a new Bitmap from resources; this class
     * keeps no cache of decoded icons.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Item fields are separated by the club suit character
        String [] key = mItemList.get(position).second.split("♣");
        // Expects at least nine fields. String.split drops trailing empty strings, so a record
        // whose colore is empty, such as 1♣2♣t♣P0♣0♣0♣vuoto♣NO♣, gives only eight elements, and
        // key[8] throws ArrayIndexOutOfBoundsException. A record with fewer separators fails the
        // same way at the first missing index.
        document_id = key[0]; bordero_id = key[1]; testo_lista = key[2];
        // esito and isNew must be decimal integers. A value such as "1 " or an empty field makes
        // Integer.parseInt throw NumberFormatException, and the bind stops before this method
        // changes any view.
        type = key[3]; esito = Integer.parseInt(key[4]); isNew = Integer.parseInt(key[5]); grouping = key[6];
        // see is compared with "SEE" using equals, which is case sensitive, so a value of "see"
        // falls through to the grouping check.
        see = key[7]; colore = key[8];

        // A "SEE" row is always shown as a single document, whatever its grouping field says. It
        // uses the per-type icons rather than the group icons, and has no see-list icon.
        if(see.equals("SEE")) {
            // This branch and the vuoto branch both hide the see icon and tag the text view
            // singleDocument. The next click handler later stores that tag as invioEsitazione.
            holder.see.setVisibility(View.GONE);
            holder.mText.setTag("singleDocument");
            // type selects the icon family. A type other than P0, P1, S0 or S1, or an isNew or
            // esito that no case matches, sets neither bitmap nor tag. Because holders are
            // recycled, the image then keeps whatever it showed for the row the holder was last
            // bound to.
            switch (type) {
                case "P0":
                    // isNew is checked before esito. isNew 1 picks the new icon whatever esito
                    // holds, and only isNew 0 goes on to look at esito.
                    switch (isNew) {
                        case 0:
                            // esito 0, 1 and 2 each choose their own icon. colore is not consulted
                            // anywhere in the SEE branch.
                            switch (esito) {
                                case 0:
                                    // Presa
                                    Bitmap presa = BitmapFactory.decodeResource(context.getResources(), R.mipmap.prese);
                                    holder.image.setImageBitmap(presa);
                                    // The tag holds the position the row was bound at. Every
                                    // branch that sets a bitmap also sets the tag. The click
                                    // handlers for next and see use the holder's adapter position.
                                    holder.image.setTag(position);
                                    break;
                                case 1:
                                    // Prese effettuate
                                    Bitmap prese_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.prese_eff);
                                    holder.image.setImageBitmap(prese_eff);
                                    holder.image.setTag(position);
                                    break;
                                case 2:
                                    // Presa non effettuate
                                    Bitmap prese_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.presa_non);
                                    holder.image.setImageBitmap(prese_non);
                                    holder.image.setTag(position);
                                    break;
                            }
                            break;
                        // A new P0 row shows the same icon whatever its esito.
                        case 1:
                            // Presa nuova
                            Bitmap presa_new = BitmapFactory.decodeResource(context.getResources(), R.mipmap.prea_nuova);
                            holder.image.setImageBitmap(presa_new);
                            holder.image.setTag(position);
                            break;
                    }
                    break;
                // P1 mirrors P0 case for case but uses the drag variant of each icon.
                case "P1":
                    switch (isNew) {
                        case 0:
                            switch (esito) {
                                case 0:
                                    // Presa su drag
                                    Bitmap presa_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.presa_drag);
                                    holder.image.setImageBitmap(presa_drag);
                                    holder.image.setTag(position);
                                    break;
                                case 1:
                                    // Prese effettuate drag
                                    Bitmap prese_drag_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.presa_eff_drag);
                                    holder.image.setImageBitmap(prese_drag_eff);
                                    holder.image.setTag(position);
                                    break;
                                case 2:
                                    // Presa non effettuate drag
                                    Bitmap prese_drag_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.presa_non_drag);
                                    holder.image.setImageBitmap(prese_drag_non);
                                    holder.image.setTag(position);
                                    break;
                            }
                            break;
                        case 1:
                            // Presa nuova drag
                            Bitmap presa_drag_new = BitmapFactory.decodeResource(context.getResources(), R.mipmap.presa_nuova_drag);
                            holder.image.setImageBitmap(presa_drag_new);
                            holder.image.setTag(position);
                            break;
                    }
                    break;
                // S0 and S1 follow the same isNew-then-esito layout as P0 and P1, using the
                // spedisci icon set.
                case "S0":
                    switch (isNew) {
                        case 0:
                            switch (esito) {
                                case 0:
                                    // Spedisci
                                    Bitmap spedisci = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci);
                                    holder.image.setImageBitmap(spedisci);
                                    holder.image.setTag(position);
                                    break;
                                case 1:
                                    // Spedizioni effettuate
                                    Bitmap spedisci_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_eff);
                                    holder.image.setImageBitmap(spedisci_eff);
                                    holder.image.setTag(position);
                                    break;
                                case 2:
                                    // Spedizioni non effettuate
                                    Bitmap spedisci_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_non);
                                    holder.image.setImageBitmap(spedisci_non);
                                    holder.image.setTag(position);
                                    break;
                            }
                            break;
                        case 1:
                            // Spedizione nuova
                            Bitmap spedisci_new = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_nuovo);
                            holder.image.setImageBitmap(spedisci_new);
                            holder.image.setTag(position);
                            break;
                    }
                    break;
                // In the SEE branch, S1 switches on esito alone. The ungrouped S1 case further
                // down differs, because it also requires a matching colore.
                case "S1":
                    switch (isNew) {
                        case 0:
                            switch (esito) {
                                case 0:
                                    // Spedisci su drag
                                    Bitmap spedisci_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_drag);
                                    holder.image.setImageBitmap(spedisci_drag);
                                    holder.image.setTag(position);
                                    break;
                                case 1:
                                    // Spedizioni effettuate drag
                                    Bitmap spedisci_drag_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_eff_drag);
                                    holder.image.setImageBitmap(spedisci_drag_eff);
                                    holder.image.setTag(position);
                                    break;
                                case 2:
                                    // Spedizioni non effettuate drag
                                    Bitmap spedisci_drag_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_non_drag);
                                    holder.image.setImageBitmap(spedisci_drag_non);
                                    holder.image.setTag(position);
                                    break;
                            }
                            break;
                        case 1:
                            // Spedizione nuova drag
                            Bitmap spedisci_drag_new = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_nuovo_drag);
                            holder.image.setImageBitmap(spedisci_drag_new);
                            holder.image.setTag(position);
                            break;
                    }
                    break;

            }
        }
        else {
            // Only a grouping field exactly equal to "vuoto" binds the row as a single document.
            // Any other value takes the grouped branch, which uses the group icons and shows the
            // see icon.
            if (grouping.equals("vuoto")) {
                holder.see.setVisibility(View.GONE);
                holder.mText.setTag("singleDocument");

                // P0, P1 and S0 here use exactly the same icons and conditions as the SEE branch
                // above; only S1 differs.
                switch (type) {
                    case "P0":
                        switch (isNew) {
                            case 0:
                                switch (esito) {
                                    case 0:
                                        // Presa
                                        Bitmap presa = BitmapFactory.decodeResource(context.getResources(), R.mipmap.prese);
                                        holder.image.setImageBitmap(presa);
                                        holder.image.setTag(position);
                                        break;
                                    case 1:
                                        // Prese effettuate
                                        Bitmap prese_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.prese_eff);
                                        holder.image.setImageBitmap(prese_eff);
                                        holder.image.setTag(position);
                                        break;
                                    case 2:
                                        // Presa non effettuate
                                        Bitmap prese_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.presa_non);
                                        holder.image.setImageBitmap(prese_non);
                                        holder.image.setTag(position);
                                        break;
                                }
                                break;
                            case 1:
                                // Presa nuova
                                Bitmap presa_new = BitmapFactory.decodeResource(context.getResources(), R.mipmap.prea_nuova);
                                holder.image.setImageBitmap(presa_new);
                                holder.image.setTag(position);
                                break;
                        }
                        break;
                    case "P1":
                        switch (isNew) {
                            case 0:
                                switch (esito) {
                                    case 0:
                                        // Presa su drag
                                        Bitmap presa_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.presa_drag);
                                        holder.image.setImageBitmap(presa_drag);
                                        holder.image.setTag(position);
                                        break;
                                    case 1:
                                        // Prese effettuate drag
                                        Bitmap prese_drag_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.presa_eff_drag);
                                        holder.image.setImageBitmap(prese_drag_eff);
                                        holder.image.setTag(position);
                                        break;
                                    case 2:
                                        // Presa non effettuate drag
                                        Bitmap prese_drag_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.presa_non_drag);
                                        holder.image.setImageBitmap(prese_drag_non);
                                        holder.image.setTag(position);
                                        break;
                                }
                                break;
                            case 1:
                                // Presa nuova drag
                                Bitmap presa_drag_new = BitmapFactory.decodeResource(context.getResources(), R.mipmap.presa_nuova_drag);
                                holder.image.setImageBitmap(presa_drag_new);
                                holder.image.setTag(position);
                                break;
                        }
                        break;
                    case "S0":
                        switch (isNew) {
                            case 0:
                                switch (esito) {
                                    case 0:
                                        // Spedisci
                                        Bitmap spedisci = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci);
                                        holder.image.setImageBitmap(spedisci);
                                        holder.image.setTag(position);
                                        break;
                                    case 1:
                                        // Spedizioni effettuate
                                        Bitmap spedisci_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_eff);
                                        holder.image.setImageBitmap(spedisci_eff);
                                        holder.image.setTag(position);
                                        break;
                                    case 2:
                                        // Spedizioni non effettuate
                                        Bitmap spedisci_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_non);
                                        holder.image.setImageBitmap(spedisci_non);
                                        holder.image.setTag(position);
                                        break;
                                }
                                break;
                            case 1:
                                // Spedizione nuova
                                Bitmap spedisci_new = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_nuovo);
                                holder.image.setImageBitmap(spedisci_new);
                                holder.image.setTag(position);
                                break;
                        }
                        break;
                    case "S1":
                        switch (isNew) {
                            case 0:
                                // For ungrouped S1 rows, esito and colore must agree: 0 with N, 1
                                // with V, 2 with R. A record with esito 1 and colore R matches
                                // none of the three tests, so no bitmap or tag is set and the
                                // recycled image is left as it was.
                                if (esito==0 && colore.equals("N")) {
                                    // Spedisci su drag
                                    Bitmap spedisci_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_drag);
                                    holder.image.setImageBitmap(spedisci_drag);
                                    holder.image.setTag(position);
                                    // This break sits inside an if, so it leaves the switch on
                                    // isNew directly. The break after the else chain does the same
                                    // for the remaining paths.
                                    break;
                                } else {
                                    if (esito==1 && colore.equals("V")) {
                                        // Spedizioni effettuate drag
                                        Bitmap spedisci_drag_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_eff_drag);
                                        holder.image.setImageBitmap(spedisci_drag_eff);
                                        holder.image.setTag(position);
                                        break;
                                    } else {
                                        if (esito==2 && colore.equals("R")) {
                                            // Spedizioni non effettuate drag
                                            Bitmap spedisci_drag_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_non_drag);
                                            holder.image.setImageBitmap(spedisci_drag_non);
                                            holder.image.setTag(position);
                                        }
                                    }
                                }
                                break;
                            // isNew 1 ignores both esito and colore, as it does for the other
                            // types.
                            case 1:
                                // Spedizione nuova drag
                                Bitmap spedisci_drag_new = BitmapFactory.decodeResource(context.getResources(), R.mipmap.spedisci_nuovo_drag);
                                holder.image.setImageBitmap(spedisci_drag_new);
                                holder.image.setTag(position);
                                break;
                        }
                        break;

                }
            }
            else {
                // Grouped rows show the see icon. Its click handler opens the group identified by
                // field 6 of the record.
                holder.see.setVisibility(View.VISIBLE);
                // fromGroup is the other value the next handler can store as invioEsitazione. Each
                // of the three top-level branches sets one of the two values, so the text tag of a
                // bound row is always singleDocument or fromGroup.
                holder.mText.setTag("fromGroup");
                // In grouped rows, P0 and S0 share one icon set and P1 and S1 share the drag set.
                // Here the type decides only whether the drag variants are used.
                switch (type) {
                    case "P0":
                        switch (isNew) {
                            case 0:
                                switch (esito) {
                                    case 0:
                                        // Here colore alone picks the icon among N, V, R, P and M.
                                        // The esito cases 0, 1 and 2 repeat the same colore
                                        // switch, so esito matters only in that a value outside 0
                                        // to 2 selects nothing. For example, a P0 record with
                                        // isNew 0, esito 2 and colore P shows group_parz, exactly
                                        // as it would with esito 0.
                                        switch (colore) {
                                            case "N":
                                                // Presa
                                                Bitmap presa = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group);
                                                holder.image.setImageBitmap(presa);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Prese effettuate
                                                Bitmap prese_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_eff);
                                                holder.image.setImageBitmap(prese_eff);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Presa non effettuate
                                                Bitmap prese_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_non);
                                                holder.image.setImageBitmap(prese_non);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Presa parzialmente effettuata
                                                Bitmap prese_parz = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_parz);
                                                holder.image.setImageBitmap(prese_parz);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Presa mista
                                                Bitmap prese_mist = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis);
                                                holder.image.setImageBitmap(prese_mist);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                    // Same colore switch as for esito 0, so the resulting icon is
                                    // identical.
                                    case 1:
                                        switch (colore) {
                                            case "N":
                                                // Presa
                                                Bitmap presa = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group);
                                                holder.image.setImageBitmap(presa);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Prese effettuate
                                                Bitmap prese_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_eff);
                                                holder.image.setImageBitmap(prese_eff);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Presa non effettuate
                                                Bitmap prese_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_non);
                                                holder.image.setImageBitmap(prese_non);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Presa parzialmente effettuata
                                                Bitmap prese_parz = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_parz);
                                                holder.image.setImageBitmap(prese_parz);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Presa mista
                                                Bitmap prese_mist = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis);
                                                holder.image.setImageBitmap(prese_mist);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (colore) {
                                            case "N":
                                                // Presa
                                                Bitmap presa = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group);
                                                holder.image.setImageBitmap(presa);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Prese effettuate
                                                Bitmap prese_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_eff);
                                                holder.image.setImageBitmap(prese_eff);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Presa non effettuate
                                                Bitmap prese_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_non);
                                                holder.image.setImageBitmap(prese_non);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Presa parzialmente effettuata
                                                Bitmap prese_parz = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_parz);
                                                holder.image.setImageBitmap(prese_parz);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Presa mista
                                                Bitmap prese_mist = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis);
                                                holder.image.setImageBitmap(prese_mist);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                }
                                break;
                            // A new grouped row shows group_nuova whatever its esito and colore.
                            // S0 uses the same resource.
                            case 1:
                                // Presa nuova
                                Bitmap presa_new = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_nuova);
                                holder.image.setImageBitmap(presa_new);
                                holder.image.setTag(position);
                                break;
                        }
                        break;
                    // Same colore-driven layout as the grouped P0 case, but with the group_drag
                    // icon set. A colore other than the five handled letters leaves the image
                    // unchanged.
                    case "P1":
                        switch (isNew) {
                            case 0:
                                switch (esito) {
                                    case 0:
                                        switch (colore) {
                                            case "N":
                                                // Presa su drag
                                                Bitmap presa_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag);
                                                holder.image.setImageBitmap(presa_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Prese effettuate drag
                                                Bitmap prese_eff_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_eff);
                                                holder.image.setImageBitmap(prese_eff_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Presa non effettuate drag
                                                Bitmap prese_non_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_non);
                                                holder.image.setImageBitmap(prese_non_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Presa parzialmente effettuata drag
                                                Bitmap prese_parz_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_parz);
                                                holder.image.setImageBitmap(prese_parz_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Presa mista
                                                Bitmap prese_mist_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis_drag);
                                                holder.image.setImageBitmap(prese_mist_drag);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                    case 1:
                                        switch (colore) {
                                            case "N":
                                                // Presa su drag
                                                Bitmap presa_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag);
                                                holder.image.setImageBitmap(presa_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Prese effettuate drag
                                                Bitmap prese_eff_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_eff);
                                                holder.image.setImageBitmap(prese_eff_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Presa non effettuate drag
                                                Bitmap prese_non_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_non);
                                                holder.image.setImageBitmap(prese_non_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Presa parzialmente effettuata drag
                                                Bitmap prese_parz_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_parz);
                                                holder.image.setImageBitmap(prese_parz_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Presa mista
                                                Bitmap prese_mist_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis_drag);
                                                holder.image.setImageBitmap(prese_mist_drag);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (colore) {
                                            case "N":
                                                // Presa su drag
                                                Bitmap presa_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag);
                                                holder.image.setImageBitmap(presa_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Prese effettuate drag
                                                Bitmap prese_eff_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_eff);
                                                holder.image.setImageBitmap(prese_eff_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Presa non effettuate drag
                                                Bitmap prese_non_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_non);
                                                holder.image.setImageBitmap(prese_non_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Presa parzialmente effettuata drag
                                                Bitmap prese_parz_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_parz);
                                                holder.image.setImageBitmap(prese_parz_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Presa mista
                                                Bitmap prese_mist_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis_drag);
                                                holder.image.setImageBitmap(prese_mist_drag);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                // Presa nuova drag
                                Bitmap presa_new_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_nuova);
                                holder.image.setImageBitmap(presa_new_drag);
                                holder.image.setTag(position);
                                break;
                        }
                        break;
                    // The bitmaps chosen here are the same resources as in the grouped P0 case
                    // (group, group_eff, group_non, group_parz and group_mis), so P0 and S0 groups
                    // look alike.
                    case "S0":
                        switch(isNew) {
                            case 0:
                                switch(esito) {
                                    case 0:
                                        switch (colore) {
                                            case "N":
                                                // Spedisci
                                                Bitmap spedisci = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group);
                                                holder.image.setImageBitmap(spedisci);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Spedizioni effettuate
                                                Bitmap spedisci_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_eff);
                                                holder.image.setImageBitmap(spedisci_eff);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Spedizioni non eseguite
                                                Bitmap spedisci_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_non);
                                                holder.image.setImageBitmap(spedisci_non);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Spedisci parzialmente effettuata
                                                Bitmap prese_parz = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_parz);
                                                holder.image.setImageBitmap(prese_parz);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Spedisci mista
                                                Bitmap prese_mist = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis);
                                                holder.image.setImageBitmap(prese_mist);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                    case 1:
                                        switch (colore) {
                                            case "N":
                                                // Spedisci
                                                Bitmap spedisci = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group);
                                                holder.image.setImageBitmap(spedisci);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Spedizioni effettuate
                                                Bitmap spedisci_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_eff);
                                                holder.image.setImageBitmap(spedisci_eff);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Spedizioni non eseguite
                                                Bitmap spedisci_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_non);
                                                holder.image.setImageBitmap(spedisci_non);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Spedisci parzialmente effettuata
                                                Bitmap prese_parz = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_parz);
                                                holder.image.setImageBitmap(prese_parz);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Spedisci mista
                                                Bitmap prese_mist = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis);
                                                holder.image.setImageBitmap(prese_mist);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (colore) {
                                            case "N":
                                                // Spedisci
                                                Bitmap spedisci = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group);
                                                holder.image.setImageBitmap(spedisci);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Spedizioni effettuate
                                                Bitmap spedisci_eff = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_eff);
                                                holder.image.setImageBitmap(spedisci_eff);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Spedizioni non eseguite
                                                Bitmap spedisci_non = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_non);
                                                holder.image.setImageBitmap(spedisci_non);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Spedisci parzialmente effettuata
                                                Bitmap prese_parz = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_parz);
                                                holder.image.setImageBitmap(prese_parz);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Spedisci mista
                                                Bitmap prese_mist = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis);
                                                holder.image.setImageBitmap(prese_mist);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                // Spedizione nuova
                                Bitmap spedisci_new = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_nuova);
                                holder.image.setImageBitmap(spedisci_new);
                                holder.image.setTag(position);
                                break;
                        }
                        break;
                    // Uses the group_drag resources exactly as grouped P1 does, including
                    // group_drag_nuova for isNew 1.
                    case "S1":
                        switch (isNew) {
                            case 0:
                                switch (esito) {
                                    case 0:
                                        switch (colore) {
                                            case "N":
                                                // Spedisci su drag
                                                Bitmap spedisci_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag);
                                                holder.image.setImageBitmap(spedisci_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Spedizioni effettuate drag
                                                Bitmap spedisci_eff_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_eff);
                                                holder.image.setImageBitmap(spedisci_eff_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Spedizioni non effettuate drag
                                                Bitmap spedisci_non_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_non);
                                                holder.image.setImageBitmap(spedisci_non_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Spedisci parzialmente effettuata drag
                                                Bitmap spedisci_parz_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_parz);
                                                holder.image.setImageBitmap(spedisci_parz_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Spedisci mista
                                                Bitmap spedisci_mist_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis_drag);
                                                holder.image.setImageBitmap(spedisci_mist_drag);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                    case 1:
                                        switch (colore) {
                                            case "N":
                                                // Spedisci su drag
                                                Bitmap spedisci_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag);
                                                holder.image.setImageBitmap(spedisci_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Spedizioni effettuate drag
                                                Bitmap spedisci_eff_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_eff);
                                                holder.image.setImageBitmap(spedisci_eff_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Spedizioni non effettuate drag
                                                Bitmap spedisci_non_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_non);
                                                holder.image.setImageBitmap(spedisci_non_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Spedisci parzialmente effettuata drag
                                                Bitmap spedisci_parz_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_parz);
                                                holder.image.setImageBitmap(spedisci_parz_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Spedisci mista
                                                Bitmap spedisci_mist_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis_drag);
                                                holder.image.setImageBitmap(spedisci_mist_drag);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (colore) {
                                            case "N":
                                                // Spedisci su drag
                                                Bitmap spedisci_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag);
                                                holder.image.setImageBitmap(spedisci_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "V":
                                                // Spedizioni effettuate drag
                                                Bitmap spedisci_eff_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_eff);
                                                holder.image.setImageBitmap(spedisci_eff_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "R":
                                                // Spedizioni non effettuate drag
                                                Bitmap spedisci_non_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_non);
                                                holder.image.setImageBitmap(spedisci_non_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "P":
                                                // Spedisci parzialmente effettuata drag
                                                Bitmap spedisci_parz_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_parz);
                                                holder.image.setImageBitmap(spedisci_parz_drag);
                                                holder.image.setTag(position);
                                                break;

                                            case "M":
                                                // Spedisci mista
                                                Bitmap spedisci_mist_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_mis_drag);
                                                holder.image.setImageBitmap(spedisci_mist_drag);
                                                holder.image.setTag(position);
                                                break;
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                // Spedizione nuova drag
                                Bitmap spedisci_new_drag = BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_drag_nuova);
                                holder.image.setImageBitmap(spedisci_new_drag);
                                holder.image.setTag(position);
                                break;
                        }
                        break;

                }
            }
        }

        // Markup in field 2 of the record is rendered rather than shown literally. The raw string,
        // tags included, becomes the row's own tag on the next line.
        holder.mText.setText(Html.fromHtml(testo_lista));
        // The whole row view carries the raw label text as its tag. This is separate from the text
        // view's tag, which holds singleDocument or fromGroup.
        holder.itemView.setTag(testo_lista);

    }

    /**
     * Returns the pair's Long id for stable-id tracking. A null first value would throw
     * NullPointerException when it is unboxed to long.
     */
    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    /**
     * Holds the views of one row. Its constructor also refreshes the adapter-wide preference
     * fields and context and attaches the next and see listeners once. Both listeners find their
     * item when clicked, through getAdapterPosition and mItemList, rather than from values saved
     * at bind time.
     */
    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public TextView mText;
        public ImageView image, see, next;
        public int height;

        public ViewHolder(final View itemView) {
            // Passes mGrabHandleId as the drag handle and false as the library's
            // drag-on-long-press flag for this holder.
            super(itemView, mGrabHandleId, false);
            // Read right after inflation, before the row has been measured and laid out, so
            // getHeight returns 0 here.
            height = itemView.getHeight();
            // These lookups depend on the ids present in mLayoutId. next and see are dereferenced
            // below when their listeners are attached, so a layout without them fails here with
            // NullPointerException.
            mText = itemView.findViewById(R.id.text);
            image = itemView.findViewById(R.id.image);
            see = itemView.findViewById(R.id.see_list);
            next = itemView.findViewById(R.id.next);

            // Every new holder reloads the same two values into the shared adapter fields,
            // falling back to "" and 0 when the keys are absent.
            SharedPreferences settings = itemView.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            // getString and getInt throw ClassCastException if a value of another type is stored
            // under these keys.
            id_azienda = settings.getString("id_azienda", "");
            id_utente = settings.getInt("id_utente", 0);

            // The holder's Context becomes the adapter's context for decoding bitmaps and for
            // starting activities. Rows are inflated with the parent's Context, so every holder of
            // one list assigns the same Context here.
            context = itemView.getContext();

            // Opens the detail screen for this row's document. It splits the record again to get
            // the ids, saves the text tag under invioEsitazione, and then starts DetailActivity
            // with the id_documento and id_bordero extras.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The holder's current position: a drag moves rows without rebinding them
                    int position = getAdapterPosition();
                    // getAdapterPosition returns RecyclerView.NO_POSITION, which is -1, while the
                    // holder has no bound position, and mItemList.get(-1) would then throw
                    // IndexOutOfBoundsException.
                    String key = mItemList.get(position).second;
                    String [] keySplit = key.split("♣");
                    // Fields 0 and 1 of the record are the only fields passed to the detail
                    // screen, and both are sent as Strings exactly as they appear in the record.
                    String id_documento = keySplit[0];
                    String id_bordero = keySplit[1];

                    // Reads the tag left by the last bind, singleDocument or fromGroup.
                    // String.valueOf turns a missing tag into the text "null" instead of throwing.
                    String invioEsitazione = String.valueOf(mText.getTag());

                    SharedPreferences settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("invioEsitazione", invioEsitazione);

                    // Commit the edits!
                    editor.commit();

                    // commit has already written the preference synchronously by this point, so
                    // the value is stored before DetailActivity is started; apply would write in
                    // the background instead.
                    Intent dettagli = new Intent(context, DetailActivity.class);
                    dettagli.putExtra("id_documento", id_documento);
                    dettagli.putExtra("id_bordero", id_bordero);
                    context.startActivity(dettagli);
                }
            });


            // Click vedi singole esitazioni del raggruppamento
            see.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same position lookup as in the next handler, with the same
                            // requirement that the holder currently has a bound position.
                            int position = getAdapterPosition();
                            String key = mItemList.get(position).second;
                            String [] keySplit = key.split("♣");
                            // Field 6 is the grouping value. The see icon is visible only for rows
                            // bound with a see field other than SEE and a grouping other than
                            // vuoto, so a click on a row as it was bound stores a grouping value
                            // other than vuoto.
                            String grouping_id = keySplit[6];

                            SharedPreferences settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // Stored under the key grouping. The Intent below carries no extras,
                            // so this preference write is the only way this handler passes the
                            // group value on.
                            editor.putString("grouping", grouping_id);

                            // Commit the edits!
                            editor.commit();

                            // Started after commit returns, so the grouping preference is already
                            // written when the activity starts.
                            Intent see_grouping = new Intent(context, SeeGroupingActivity.class);
                            context.startActivity(see_grouping);
                        }
                    }

            );
        }

        /**
         * Tapping the row anywhere except on the next and see icons does nothing; this adapter
         * navigates only through those two icons.
         */
        @Override
        public void onItemClicked(View view) {


        }

        /**
         * Returning true reports the long click as handled, so no further long-click handling runs
         * for the row.
         */
        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }
}
