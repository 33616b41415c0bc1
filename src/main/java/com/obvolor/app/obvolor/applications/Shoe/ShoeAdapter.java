/*
 * Lists shoes as rows of brand and model and highlights the row whose shoe equals the public
 * selectedShoe field. Callers set selectedShoe directly and then ask for a rebind; each bind
 * compares that row's shoe with it and paints a match a fixed blue and every other row white.
 * setShoes rewrites the list passed to the constructor in place, so the caller's list changes too.
 */
package com.obvolor.app.obvolor.applications.Shoe;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvolor.app.obvolor.Data.Shoe;
import com.obvolor.app.obvolor.R;

import java.util.List;

/**
 * Shoe data adapter for attaching data into the row
 */
public class ShoeAdapter extends RecyclerView.Adapter<ShoeAdapter.ShoesViewHolder> {

    private Context context;
    private List<Shoe> userShoes;
    /**
     * Null means no row is highlighted.
     */
    public Shoe selectedShoe;

    public ShoeAdapter(Context context, List<Shoe> userShoes) {
        this.context = context;
        this.userShoes = userShoes;
    }

    public class ShoesViewHolder extends RecyclerView.ViewHolder {
        public TextView brand;
        public TextView model;

        public ShoesViewHolder(View view) {
            super(view);
            brand = (TextView)  view.findViewById(R.id.brand);
            model = (TextView)  view.findViewById(R.id.model);
        }
    }

    // Using the current structure show the view in the proper place.
    @Override
    public ShoesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shoe_list_row, parent, false);
        return new ShoesViewHolder(itemView);
    }

    // Associate each field of the data with its particular field in the view.
    @Override
    public void onBindViewHolder(ShoesViewHolder holder, int position) {
        Shoe shoe = userShoes.get(position);

        holder.brand.setText(shoe.getBrand());
        holder.model.setText(shoe.getModel());

        // Both colors are set explicitly, so a recycled row that was highlighted goes back to
        // white.
        if(shoe.equals(selectedShoe))
            holder.itemView.setBackgroundColor(Color.parseColor("#79a2e5"));
        else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return userShoes.size();
    }

    public String getId(int position) {
        return userShoes.get(position).getId();
    }

    /**
     * Clears and refills the existing list instead of swapping the reference, then rebinds every
     * row.
     */
    public void setShoes(List<Shoe> shoes){
        this.userShoes.clear();
        this.userShoes.addAll(shoes);
        notifyDataSetChanged();
    }

    public Shoe getShoeAtPosition(int position) {
        return userShoes.get(position);
    }
}
