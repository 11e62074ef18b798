/*
 * Holds a lighting product's type, max power, and per-visual maps for HD power, normal power and
 * max percentage. product() converts it to a Product by turning each VisualID key into a color
 * through aiString and Prime.Color.init, and skips any entry where either step gives null. isEqual
 * compares the type, the max power and the two power maps.
 */
package com.mivivio.prime.mobius.lighting;

import com.mivivio.comm.Prime;
import com.mivivio.prime.primeControl.model.Product;
import com.c2.comm.M;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MobiusProduct {
    // Product Model
    private M.Model mModel = M.Model.Unknown;
    /**
     * A random UUID is given to each instance; it is exposed by getId but is not compared in
     * isEqual.
     */
    private UUID mId = UUID.randomUUID();

    // Product Type
    private String mType = "";

    // Product Details
    private HashMap<M.VisualID, Double> mHdPower = new HashMap<>();
    private HashMap<M.VisualID, Double> mNormalPower = new HashMap<>();
    private HashMap<M.VisualID, Double> mMaxPercentage = new HashMap<>();
    private double mMaxPower = 0.0;

    // Convert MobiusProduct to C2 Product
    public Product product() {
        // Starts from an empty JSON object and then fills in the type, max power and the three
        // maps.
        Product product = new Product(new JSONObject());

        // Product Type
        product.setType(mType);

        // Product Max Power
        product.setMaxPower(mMaxPower);

        // HD Power
        for (Map.Entry<M.VisualID, Double> hd : mHdPower.entrySet()) {
            // Entries whose visual has no name or no matching color are dropped, so the Product
            // map can hold fewer entries than this one.
            String visualName = hd.getKey().aiString();
            if (visualName != null) {
                Prime.Color color = Prime.Color.init(visualName);
                if (color != null) {
                    product.getHdPower().put(color, hd.getValue());
                }
            }
        }

        // Normal Power
        for (Map.Entry<M.VisualID, Double> norm : mNormalPower.entrySet()) {
            String visualName = norm.getKey().aiString();
            if (visualName != null) {
                Prime.Color color = Prime.Color.init(visualName);
                if (color != null) {
                    product.getNormalPower().put(color, norm.getValue());
                }
            }
        }

        // Max Percentage
        for (Map.Entry<M.VisualID, Double> max : mMaxPercentage.entrySet()) {
            String visualName = max.getKey().aiString();
            if (visualName != null) {
                Prime.Color color = Prime.Color.init(visualName);
                if (color != null) {
                    product.getMaxPercentage().put(color, max.getValue());
                }
            }
        }

        return product;
    }

    // Compares type, max power, HD power and normal power with another product
    public boolean isEqual(MobiusProduct product) {
        // Max power is compared exactly. Only this product's HD and normal entries are checked
        // against the other's, so a key found only in the other product still gives true; max
        // percentage, model and id are not compared.
        if (mType.equals(product.getType()) && mMaxPower == product.getMaxPower()) {
            for (Map.Entry<M.VisualID, Double> hd : mHdPower.entrySet()) {
                if (!product.getHdPower().containsKey(hd.getKey()) || !(product.getHdPower().get(hd.getKey()).equals(hd.getValue()))) {
                    return false;
                }
            }
            for (Map.Entry<M.VisualID, Double> normalPower : mNormalPower.entrySet()) {
                if (!product.getNormalPower().containsKey(normalPower.getKey()) || !(product.getNormalPower().get(normalPower.getKey()).equals(normalPower.getValue()))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Getters
    public HashMap<M.VisualID, Double> getHdPower() {
        // The getters return the live maps, so changes made by callers change this product.
        return mHdPower;
    }

    public UUID getId() {
        return mId;
    }

    public HashMap<M.VisualID, Double> getMaxPercentage() {
        return mMaxPercentage;
    }

    public double getMaxPower() {
        return mMaxPower;
    }

    public M.Model getModel() {
        return mModel;
    }

    public HashMap<M.VisualID, Double> getNormalPower() {
        return mNormalPower;
    }

    public String getType() {
        return mType;
    }

    public void setMaxPower(double mMaxPower) {
        this.mMaxPower = mMaxPower;
    }

    public void setModel(M.Model mModel) {
        this.mModel = mModel;
    }

    public void setType(String mType) {
        this.mType = mType;
    }
}
