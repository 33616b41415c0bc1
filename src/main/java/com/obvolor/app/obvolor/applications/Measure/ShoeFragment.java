package com.obvolor.app.obvolor.applications.Measure;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvolor.app.obvolor.Data.Database.DatabaseInteraction;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.Data.Shoe;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Utilities.Console;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link ShoeFragment} is responsible for drawing a way for the user to either (1) select a shoe to perform an algorithm with or (2) add a shoe to their
 * personal database.
 * Once either (1) or (2) are performed the fragment notifies the parent Activity through its {@link OnShoeDialogDismissListener}
 * and then performs a {@link DialogFragment#dismiss()}.
 */
public class ShoeFragment extends DialogFragment {
    private LinearLayout shoe;                                                                      //Layout which holds the components pick one shoe
    private LinearLayout newShoe;                                                                   //Layout which holds the components to add a new shoe
    private String brand;                                                                           //Shoe brand store
    private String model;                                                                           //Shoe model stored
    private List<String> brands;                                                                    //List of brands to populate spinner for shoes.
    private List<String> models;                                                                    //List of models to populate spinner for shoes.
    private View rootView;                                                                          //Receiver for fragment layout(ie. generic name used:rootView).
    private MaterialBetterSpinner modelSpinner;                                                     //Object reference to spinner of shoe models.
    private FloatingActionButton addIcon;                                                           //Object reference holder to icon which starts the "Add Shoe" view so that user can register a new shoe
    private FloatingActionButton backIcon;                                                          //Object reference holder to icon which starts the "Pick Shoe" view so that user can goes back to pick existing shoe from database
    /**
     * In milliseconds. Both the slide-in and the slide-out use it, so the panels move at the same
     * speed.
     */
    private final int NEWSHOEICONANIMATIONTIME = 300;                                               //Transition time between animations to change fragment's content.
    private OnShoeDialogDismissListener mCallback;                                                  //Link to the generic interface (useful for implementation by other classes).

    /*
     * Assigns the selected shoe to the current client and leaves the dialog
     */
    private View.OnClickListener backToParent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // brand and model stay null until picked in the spinners or typed in the add-shoe
            // form.
            if (brand == null || model == null) {
                Toast.makeText(getContext(), "Please choose a brand and a model for the shoes", Toast.LENGTH_LONG).show();
                return;
            } else {
                /*look up the selected shoe among the user's shoes. In case we can't find it then
                 *it means there is an error already in the user's profile
                 */
                Shoe shoeChosen = null;
                // Matching is exact and case-sensitive. If entries are duplicated, the last match
                // in getShoes() wins.
                for(Shoe shoeFound : MainApplication.user.getShoes())
                    if(shoeFound.getBrand().equals(brand)&&shoeFound.getModel().equals(model))
                        shoeChosen = shoeFound;
                if(shoeChosen == null){
                    Console.error("SHOE_NOT_FOUND", "!shoe was not found in the list. Cannot assign shoe to client!!");
                    Toast.makeText(getContext(), "A critical error occurred. Could not find the shoe from the " +
                            "given selection [brand:"+brand+" model:"+model+"]", Toast.LENGTH_LONG).show();
                }else{
                    Console.info("SHOE_FOUND", shoeChosen.toString());
                    MainApplication.user.getRunUpClient().setAssignedShoe(shoeChosen);
                }
                // The listener is notified and the dialog closes even when no shoe was found or
                // assigned.
                leaveDialog();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnShoeDialogDismissListener, otherwise attaching
        // throws.
        if (context instanceof OnShoeDialogDismissListener) {
            mCallback = (OnShoeDialogDismissListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.shoe_select, container, false);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        shoe = (LinearLayout) rootView.findViewById(R.id.shoe);
        newShoe = (LinearLayout) rootView.findViewById(R.id.shoe_new);

        // The brand spinner lists every brand from the database. The model spinner starts empty
        // and is filled once a brand is picked.
        brands = DatabaseInteraction.getShoeBrands();
        ArrayAdapter<String> brandsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, brands);
        MaterialBetterSpinner brandSpinner = (MaterialBetterSpinner) rootView.findViewById(R.id.shoe_brand);
        brandSpinner.setAdapter(brandsAdapter);
        brandSpinner.setOnItemClickListener(brandSpinnerListener);

        modelSpinner = (MaterialBetterSpinner) rootView.findViewById(R.id.shoe_model);
        ArrayAdapter<String> modelsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        modelSpinner.setAdapter(modelsAdapter);
        modelSpinner.setOnItemClickListener(modelSpinnerListener);


        addIcon = (FloatingActionButton) rootView.findViewById(R.id.shoe_add);
        addIcon.setOnClickListener(addIconListener);
        backIcon = (FloatingActionButton) rootView.findViewById(R.id.shoe_new_back);
        backIcon.setOnClickListener(backIconListener);

        Button shoe_button = (Button) rootView.findViewById(R.id.shoe_button);
        shoe_button.setOnClickListener(backToParent);
        Button shoe_new_button = (Button) rootView.findViewById(R.id.shoe_new_button);
        shoe_new_button.setOnClickListener(createNewShoeListener);

        return rootView;
    }

    //Listener to register the brand which the user selects from the brand's spinner. Once we get the
    //brand we get fill up the model spinner with models for such brand.

    private AdapterView.OnItemClickListener brandSpinnerListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes brands, the same list handed to the brand adapter.
            brand = brands.get(position);
            // A model picked for the previous brand no longer applies, so one must be chosen again.
            model = null;
            models = DatabaseInteraction.getModelsByBrand(brand);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, models);
            modelSpinner.setAdapter(adapter);
            // Moves the add button down from 34 to 100 pixels.
            ObjectAnimator animation = ObjectAnimator.ofFloat(addIcon, "translationY", 34, 100);
            animation.start();
        }
    };

    //Listener to register the model which the user selects from the model's spinner.

    private AdapterView.OnItemClickListener modelSpinnerListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The model adapter is empty until a brand is chosen, so models is set before any item
            // here can be clicked.
            model = models.get(position);
        }
    };

    //Methods which animate the fragment so that user can click when the LinearLayout for add shoe is requested
    private View.OnClickListener addIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new-shoe panel is shown first so its slide from 400 pixels to 0 is visible. The
            // pick panel and add button are hidden only after the slide ends.
            newShoe.setVisibility(View.VISIBLE);
            ObjectAnimator animation = ObjectAnimator.ofFloat(newShoe, "translationX", 400, 0);
            animation.setDuration(NEWSHOEICONANIMATIONTIME);
            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    backIcon.setVisibility(View.VISIBLE);
                    addIcon.setVisibility(View.GONE);
                    shoe.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animation.start();
            // Prefills the add form with the brand already picked in the spinner.
            if (brand != null) {
                EditText newBrand = (EditText) rootView.findViewById(R.id.shoe_new_brand);
                newBrand.setText(brand);
            }
        }
    };

    //Methods which animate the fragment so that user can click when the LinearLayout for pick shoe is requested
    private View.OnClickListener backIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // TranslateAnimation moves only the drawing, relative to the current property offset.
            // The offset is therefore reset to 0 first, and the panel is parked at 400 and hidden
            // when the animation ends.
            newShoe.setTranslationX(0);
            shoe.setVisibility(View.VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(0, 400, 0, 0);
            animation.setDuration(NEWSHOEICONANIMATIONTIME);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    backIcon.setVisibility(View.GONE);
                    addIcon.setVisibility(View.VISIBLE);
                    newShoe.setTranslationX(400);
                    newShoe.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            newShoe.startAnimation(animation);
        }
    };

    //Listener when user wishes to create a new shoe for the current client. Unless the shoe already
    //exists for this user, the server is requested to add it.

    private View.OnClickListener createNewShoeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText newBrand = (EditText) rootView.findViewById(R.id.shoe_new_brand);
            EditText newModel = (EditText) rootView.findViewById(R.id.shoe_new_model);
            String brandText = newBrand.getText().toString().trim();
            String modelText = newModel.getText().toString().trim();
            if (brandText.isEmpty() || modelText.isEmpty()) {
                Toast.makeText(getActivity(), R.string.brandAndModel, Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Only a complete entry overwrites the brand and model fields that backToParent
                // would use.
                brand = brandText;
                model = modelText;
                //Will check now if the combination of brand/modal has already been created for the current user(Client)
                Boolean alreadyExists = false;
                for(Shoe shoeChosen : MainApplication.user.getShoes()) {
                    // These locals shadow the fields, which is why the fields are reached through
                    // ShoeFragment.this.
                    String brand = shoeChosen.getBrand();
                    String model = shoeChosen.getModel();
                    if(brand.toLowerCase().equals(ShoeFragment.this.brand.toLowerCase())&&model.toLowerCase().equals(ShoeFragment.this.model.toLowerCase())){
                        alreadyExists = true;
                    }
                }
                if(alreadyExists){
                    Console.warn("SHOE_ADD_OPERATION", "shoe already exists for this user");
                    Toast.makeText(getActivity(), "Shoe already exists for this user!", Toast.LENGTH_SHORT).show();
                }
                else{
                    //Ask the server to add the shoe for the current user(Client)
                    ServerInteraction.pushShoe(ShoeFragment.this.brand,ShoeFragment.this.model);
                    Console.log("ADD_SHOE_OPS", "The server has been requested to add a new shoe");
                }
                // The dialog closes in both cases, before any server answer arrives.
                leaveDialog();
            }
        }
    };

    /*
        Tells whether the given application requires a shoe to be selected
     */
    public static boolean appRequiresShoe(String appName) {
        // Exact, case-sensitive match. A null argument throws NullPointerException from the string
        // switch.
        switch (appName) {
            case "RUNUP":
                return true;
            default:
                return false;
        }
    }

    private void leaveDialog() {
        // The listener is notified before dismiss, while the fragment is still attached.
        mCallback.onShoeDialogDismissListener();
        dismiss();
    }

    /**
     * Instances of this call back must be implemented by any class which wishes to be notified when the ShoeFragment is dismissed.
     */
    public interface OnShoeDialogDismissListener {
        void onShoeDialogDismissListener();
    }
}
