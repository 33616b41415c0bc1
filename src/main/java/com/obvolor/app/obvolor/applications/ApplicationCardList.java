/*
 * Shows one card per ApplicationObvoLor item in a list that it shares with the hosting activity,
 * and draws each card in one of five looks. The look depends on the item's permission flag and on
 * two selection flags, someoneIsClicked and isClicked. Tapping a card sets those flags on every
 * item so that only the tapped one is selected. It then asks the hosting activity to refresh,
 * which rebinds every card into its new look. The four action buttons start the intents the item
 * builds, and the unlock button opens the item's buy link.
 */
package com.obvolor.app.obvolor.applications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Applications.ApplicationObvoLor;

import java.util.ArrayList;

/**
 * List of cards, containing a Holder per item
 */
public class ApplicationCardList  extends RecyclerView.Adapter<ApplicationCardList.ViewHolder> {
    /**
     * Kept by reference, not copied. The tap handler changes the flags of its items and
     * getItemCount reads its size, so the activity and the adapter always see the same items.
     */
    private ArrayList<ApplicationObvoLor> applications;
    /**
     * The card-tap handler casts this to ApplicationPanelActivity or LocalPanelActivity to request
     * a refresh. It is also the context every action intent is started from.
     */
    private Activity applicationPanelActivity;


    public ApplicationCardList(Activity activity, ArrayList<ApplicationObvoLor> applications) {
        applicationPanelActivity = activity;
        this.applications = applications;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.application_card_view, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Captured by the listeners created below. They are replaced on each bind, so a recycled
        // holder always acts on the item it currently shows.
        final ApplicationObvoLor app = applications.get(position);
        holder.textBottom.setText(app.getName());
        holder.image.setImageResource(app.getImage());
        holder.textTitle.setText(app.getName());
        // Items without permission get an extra purchase line appended to their description.
        if (app.getPermission())
            holder.textDescription.setText(app.getDescription());
        else
            holder.textDescription.setText(app.getDescription() + "\n (Please contact Stride Labs to buy this feature)");

        holder.appAction_1.setText(app.getFirstActionName());
        holder.appAction_2.setText(app.getSecondActionName());
        holder.appAction_3.setText(app.getThirdActionName());
        holder.appAction_4.setText(app.getForthActionName());

        // The item's button visibilities are applied first, and the state methods called next may
        // override them. appAction_3 and appAction_4 always keep the item's value. appAction_1
        // ends up visible only in the selected, permitted look, where appAction_2 also keeps the
        // item's value; the other looks hide both.
        holder.appAction_1.setVisibility(app.getButton0Visibility());
        holder.appAction_2.setVisibility(app.getButton1Visibility());
        holder.appAction_3.setVisibility(app.getButton2Visibility());
        holder.appAction_4.setVisibility(app.getButton3Visibility());

        // Nothing selected: normal or locked look, chosen by permission. This card selected:
        // selectedCardClick with permission, otherwise notAvailableClick. Another card selected:
        // normal or locked look, then hide() dims the card.
        if (app.isSomeoneIsClicked()) {
            if (app.isClicked()) {
                if (app.getPermission()) {
                   holder.selectedCardClick();
                } else {
                    holder.notAvailableClick();
                }
            }
            else{
                if (app.getPermission()) {
                    holder.normalVersionForPermission();
                }else{
                    holder.noPermissionVersion();
                }
                holder.hide();
            }
        } else {
            if (app.getPermission()) {
                holder.normalVersionForPermission();
            }else{
                holder.noPermissionVersion();
            }
        }
        // Example with three items where position 1 is tapped: all three get someoneIsClicked
        // true, and isClicked becomes false, true, false. The refresh then rebinds every card from
        // these flags.
        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View v, int position) {
                for (int i=0; i< applications.size(); ++i) {
                    applications.get(i).setSomeoneIsClicked(true);
                    if (i !=position)
                        applications.get(i).setIsClicked(false);
                    else
                        applications.get(i).setIsClicked(true);
                }
                // In ApplicationPanelActivity this refresh is notifyDataSetChanged, so every
                // visible card is rebound.
                if (applicationPanelActivity instanceof ApplicationPanelActivity)
                    ((ApplicationPanelActivity)applicationPanelActivity).applicationCardListChange();
                else
                    ((LocalPanelActivity)applicationPanelActivity).applicationCardListChange();
            }
        });

        holder.appAction_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = app.getIntentForTargetActivity_1(applicationPanelActivity);
                applicationPanelActivity.startActivity(intent);
            }
        });
        holder.appAction_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applicationPanelActivity.startActivity(app.getIntentForTargetActivity_2(applicationPanelActivity));
            }
        });
        holder.appAction_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = app.getIntentForTargetActivity_3(applicationPanelActivity);
                applicationPanelActivity.startActivity(intent);
            }
        });
        holder.appAction_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = app.getIntentForTargetActivity_4(applicationPanelActivity);
                applicationPanelActivity.startActivity(intent);
            }
        });
        holder.unlock.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View v){
                // ACTION_VIEW on the parsed buy link lets the system pick an app that can open it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getBuyLink()));
                applicationPanelActivity.startActivity(browserIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return applications.size();
    }
    interface ItemClickListener {
        void onClick(View view, int position);

    }
    /**
     * Caches the card's child views and switches them between the looks. The whole item view is
     * the tap target for selection.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView image;
        public ImageView lock;
        public TextView textBottom;
        public TextView textDescription;
        public TextView textTitle;
        public Button unlock;
        public Button appAction_1;
        public Button appAction_2;
        public Button appAction_3;
        public Button appAction_4;
        public LinearLayout bottomGrey;
        public LinearLayout cardButtons;
        public RelativeLayout onClick_Content;
        public CardView cardView;

        /**
         * Replaced on every bind with a listener that updates the selection flags of the shared
         * list.
         */
        private ItemClickListener clickListener;
        // Runs the delayed step of selectedCardClick; the other states cancel it.
        private final Handler handler = new Handler();

        public ViewHolder(View v) {
            super(v);
            // A tap anywhere on the card goes to onClick below, which forwards the holder's
            // current adapter position.
            v.setOnClickListener(this);
            cardView = (CardView)v.findViewById(R.id.applicationCard);
            image = (ImageView)v.findViewById(R.id.applicationCard_image);
            lock = (ImageView)v.findViewById(R.id.applicationCard_lock);
            textBottom = (TextView)v.findViewById(R.id.applicationCard_titleBottom);
            bottomGrey = (LinearLayout)v.findViewById(R.id.applicationCard_bottomGray);
            onClick_Content = (RelativeLayout)v.findViewById(R.id.applicationCard_onclickContent);
            textTitle =(TextView)v.findViewById(R.id.applicationCard_title);
            textDescription = (TextView)v.findViewById(R.id.applicationCard_description);
            appAction_1 = (Button)v.findViewById(R.id.applicationCard_action_1);
            appAction_2 = (Button)v.findViewById(R.id.applicationCard_action_2);
            appAction_3 = (Button)v.findViewById(R.id.applicationCard_action_3);
            appAction_4 = (Button)v.findViewById(R.id.applicationCard_action_4);
            unlock = (Button)v.findViewById(R.id.applicationCard_unlock);
            cardButtons = (LinearLayout)v.findViewById(R.id.applicationCard_buttons);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            // A tap while the holder has no adapter position (-1), e.g. right after the data set
            // changed, selects nothing and is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                clickListener.onClick(v, getAdapterPosition());
        }
        /**
         * Unselected, permitted look: full opacity with the bottom title bar shown. The expanded
         * content, description, lock, unlock button and button row are hidden. Pending delayed
         * steps are cancelled first, so an earlier selectedCardClick cannot re-show the button row
         * after this.
         */
        public void normalVersionForPermission(){
            handler.removeCallbacksAndMessages(null);
            image.setAlpha(1f);
            cardView.setAlpha(1f);
            textBottom.setVisibility(View.VISIBLE);
            textDescription.setVisibility(View.GONE);
            bottomGrey.setVisibility(View.VISIBLE);
            onClick_Content.setVisibility(View.GONE);
            lock.setVisibility(View.GONE);
            unlock.setVisibility(View.GONE);
            appAction_2.setVisibility(View.GONE);
            appAction_1.setVisibility(View.GONE);
            cardButtons.setVisibility(View.GONE);
        }
        /**
         * Selected, permitted look. appAction_1 is forced visible here, and the bottom title and
         * button row appear only when the delayed step runs.
         */
        public void selectedCardClick(){
            appAction_1.setVisibility(View.VISIBLE);
            image.setAlpha(1f);
            cardView.setAlpha(1f);
            lock.setVisibility(View.GONE);
            unlock.setVisibility(View.GONE);
            // The Handler uses the creating thread's looper, and holders are created on the main
            // thread. The delayed step is cancelled if the holder is rebound in another state
            // within 100 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textBottom.setVisibility(View.VISIBLE);
                    cardButtons.setVisibility(View.VISIBLE);
                }
            }, 100);
        }

        /**
         * Locked, unselected look: the image is faded to 0.3 alpha, the lock icon is shown and
         * everything expanded is hidden.
         */
        public void noPermissionVersion(){
            handler.removeCallbacksAndMessages(null);
            textBottom.setVisibility(View.VISIBLE);
            lock.setVisibility(View.VISIBLE);
            bottomGrey.setVisibility(View.VISIBLE);
            image.setAlpha(.3f);
            cardView.setAlpha(1f);
            onClick_Content.setVisibility(View.GONE);
            unlock.setVisibility(View.GONE);
            appAction_2.setVisibility(View.GONE);
            appAction_1.setVisibility(View.GONE);
            textDescription.setVisibility(View.GONE);
            cardButtons.setVisibility(View.GONE);
        }
        /**
         * Selected look for an item without permission. It shows the expanded content and unlock
         * button over a 0.5-alpha image, then re-shows the bottom title and grey bar after 100 ms.
         */
        public void notAvailableClick(){
            handler.removeCallbacksAndMessages(null);
            onClick_Content.setVisibility(View.VISIBLE);
            unlock.setVisibility(View.VISIBLE);
            image.setAlpha(.5f);
            cardView.setAlpha(1f);
            lock.setVisibility(View.GONE);
            appAction_2.setVisibility(View.GONE);
            appAction_1.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    textBottom.setVisibility(View.VISIBLE);
                    bottomGrey.setVisibility(View.VISIBLE);
                }
            }, 100);
        }

        /**
         * Changes only the whole card's alpha. It is applied after the normal or locked look to
         * dim cards that are not the selected one.
         */
        public void hide(){
            cardView.setAlpha(.4f);

        }
    }
}
