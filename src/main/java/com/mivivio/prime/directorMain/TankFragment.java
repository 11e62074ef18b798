package com.mivivio.prime.directorMain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.Group;
import com.mivivio.prime.directorMain.model.Tank;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One pager page of DirectorMainFragment: the picture of a tank, saved by Tank.saveTankImage, and a
 * mark for each group of the tank. A long press on the picture asks to delete the tank.
 */
public class TankFragment extends Fragment {

    private int mTankId;

    public TankFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setTankId only ran on the first instance, so a recreated page takes the id from saved
        // state.
        if (savedInstanceState != null) {
            mTankId = savedInstanceState.getInt("TANK_ID");
        }
        View view = inflater.inflate(R.layout.fragment_tank, container, false);

        ImageView tankImage = view.findViewById(R.id.tank_image);
        File imageFile = new File(getActivity().getFilesDir(),
                "image_director-" + DeviceList.get(getActivity()).getSelectedDevice().getSn() + "-" + mTankId + ".jpg");
        try (FileInputStream imageStream = new FileInputStream(imageFile)) {
            Bitmap image = BitmapFactory.decodeStream(imageStream);
            if (image != null) {
                tankImage.setImageBitmap(image);
            }
        } catch (FileNotFoundException e) {
            // No picture saved for this tank yet; the page keeps its empty picture.
        } catch (IOException e) {
            // Closing the stream failed; the picture, if any, is already shown.
        }

        // The marks are hidden in the layout; each group of the tank shows its own by number.
        Tank tank = TankList.getInstance().getTankById(mTankId);
        if (tank != null) {
            for (Group group : tank.getGroupList()) {
                view.findViewById(group.getViewId()).setVisibility(View.VISIBLE);
            }
        }

        // Only the visible page takes a long press, and DeleteTankDialog deletes the selected tank.
        tankImage.setOnLongClickListener(v -> {
            DeleteTankDialog deleteTankDialog = new DeleteTankDialog();
            deleteTankDialog.setTankId(mTankId);
            deleteTankDialog.show(getParentFragmentManager(), "delete_tank_dialog");
            return true;
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("TANK_ID", mTankId);
    }

    public void setTankId(int id) {
        mTankId = id;
    }

    public int getTankId() {
        return mTankId;
    }
}
