/*
 * Shows a bottom-sheet dialog whose content view comes from a layout and gets a background colour
 * resolved from the theme, falling back to white. The dialog it creates sizes its window from a
 * dimension resource. On first creation the fragment places a ProgressFragment inside its view and
 * hands on its own arguments.
 */
package com.galdarix.soundpop;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSheetFragment extends AppCompatDialogFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.neededcreatedincurredparticipating,
            container, false);

    int[] attrs;
    int[] defaultColors;
    attrs = new int[] {R.attr.customAttrColorBackgrounds};
    defaultColors = new int[] {android.R.color.white};
    // Attributes and fallbacks are passed as parallel arrays with one entry each, so colors[0]
    // below is the single colour this asks for.
    int[] colors = AppUtils.resolveColors(rootView.getContext(), attrs, defaultColors);

    rootView.setBackgroundColor(colors[0]);
    return rootView;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new WidthLimitedBottomSheetDialog(getActivity(), getTheme());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Only on a fresh start: after a restore the child fragment manager brings back the earlier
    // ProgressFragment itself, and adding it again would put a second one in the container.
    if (savedInstanceState == null) {
      Fragment progressFragment = Fragment.instantiate(getActivity(),
              ProgressFragment.class.getName(), getArguments());
      getChildFragmentManager().beginTransaction()
          .add(R.id.facilitiessingermuchsubmitting, progressFragment)
          .commit();
    }
  }

  static class WidthLimitedBottomSheetDialog extends BottomSheetDialog {

    WidthLimitedBottomSheetDialog(Context context, int theme) {
      super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      final int maxWidth = getContext().getResources()
          .getDimensionPixelSize(R.dimen.bottom_sheet_width);
      final Window window = getWindow();
      if (window != null) {
        // A width of zero or less from the resource becomes -1 (match parent), and the height is
        // always -1.
        window.setLayout(maxWidth <= 0 ? -1 : maxWidth, -1);
      }
    }
  }
}
