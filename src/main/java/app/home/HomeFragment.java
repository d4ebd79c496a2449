/*
 * Builds the home screen of category tiles and sends each tile to its own section screen.
 * onCreateView reads shared preferences to pick one of two layouts, looks up every tile, and then
 * attaches focus listeners that restyle the tile and click listeners that call openSection.
 * openSection maps a Categories key to the activity to start, using the context and preferences
 * that onCreateView stored, so it and the PIN dialog work only after the view exists. The adult
 * tile opens a PIN dialog first and reaches its section only when exactly four entered characters
 * match the stored pin.
 */
package app.home;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.media.Categories;
import callbacks.PinCallback;

import com.zalvonor.R;
import com.zalvonor.adult.AdultMainCategory;
import com.zalvonor.cartoons.ToonsMainCategory;
import com.zalvonor.concerts.ConcertsMainCategory;
import com.zalvonor.documentaries.DocsMainCategory;
import com.zalvonor.favourites.FavesMainCategory;
import com.zalvonor.livetv.LiveMainCategory;
import com.zalvonor.movies.MoviesMainCategory;
import com.zalvonor.radio.RadioMainCategory;
import com.zalvonor.settings.ActivitySettings;
import com.zalvonor.standup.StandUpListings;
import com.zalvonor.tvshows.ShowsMainCategory;

public class HomeFragment extends Fragment implements View.OnFocusChangeListener {

 /**
  * Static, so it is shared by every instance of this fragment; onFocusChange overwrites it with
  * 1.0 or 1.1 on each call before using it.
  */
 private static float focusScale = (float) 1.0;

 View rootView;
 /**
  * Set in onCreateView from the container; openSection builds every Intent with it, so navigating
  * before onCreateView has run would pass null.
  */
 Context context;
 /**
  * Holds the adult flag that chooses the layout and the stored pin that showPinDialog compares
  * against.
  */
 SharedPreferences prefs;

 RelativeLayout liveTile;
 RelativeLayout showsTile;
 RelativeLayout moviesTile;
 RelativeLayout docsTile;
 RelativeLayout toonsTile;
 RelativeLayout concertsTile;
 RelativeLayout standUpTile;
 RelativeLayout settingsTile;
 RelativeLayout radioTile;
 RelativeLayout favesTile;
 RelativeLayout adultTile;
 /**
  * Points to the same inflated view as rootView.
  */
 View contentView;

 /**
  * Every tile except the adult one calls openSection with its category key, while the adult tile
  * goes through showPinDialog. The tile fields are dereferenced directly, so the lookups in
  * onCreateView must come first, and any tile missing outside the try would throw a
  * NullPointerException.
  */
 private void bindClickListeners() {
  liveTile.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    openSection(Categories.CATEGORY_LIVETV);
   }
  });

  showsTile.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    openSection(Categories.CATEGORY_TVSHOWS);
   }
  });

  moviesTile.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    openSection(Categories.CATEGORY_MOVIES);
   }
  });

  // the adult tile may be missing from the layout
  try {
   adultTile.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     // requireActivity throws IllegalStateException if the fragment is no longer attached when the
     // click arrives.
     showPinDialog(requireActivity(), null);
    }
   });
  } catch (Exception ex) {
  }

  docsTile.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    openSection(Categories.CATEGORY_DOCUMENTARIES);
   }
  });

  toonsTile.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    openSection(Categories.CATEGORY_CARTOONS);
   }
  });

  concertsTile.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    openSection(Categories.CATEGORY_CONCERTS);
   }
  });

  radioTile.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    openSection(Categories.CATEGORY_RADIO);
   }
  });

  favesTile.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    openSection(Categories.CATEGORY_FAV);
   }
  });

  standUpTile.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    openSection(Categories.CATEGORY_STANDUP);
   }
  });


  settingsTile.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    openSection(Categories.CATEGORY_SETTINGS);
   }
  });
 }


 /**
  * Both focus helpers set the same background and ignore the scale argument. That background is a
  * focus selector, so only the focused tile is drawn highlighted.
  */
 public static void applyFocusedStyle(View view, float scale) {
  view.setBackgroundResource(R.drawable.tile_rounded_highlight);
 }

 public static void clearFocusedStyle(View view, float scale) {
  view.setBackgroundResource(R.drawable.tile_rounded_highlight);
 }

 /**
  * With a single target value, ObjectAnimator starts from the view's current scaleX, so a call
  * made mid-animation continues from wherever the view is.
  */
 public static void animateScaleX(View view, float scale) {
  ObjectAnimator animSizeX = ObjectAnimator.ofFloat(
   view,
   "scaleX",
   scale
  );
  animSizeX.setDuration(150);
  animSizeX.start();
 }

 /**
  * Vertical counterpart of animateScaleX with the same 150 ms duration, so onFocusChange scales
  * both axes together.
  */
 public static void animateScaleY(View view, float scale) {
  ObjectAnimator animSizeY = ObjectAnimator.ofFloat(
   view,
   "scaleY",
   scale
  );
  animSizeY.setDuration(150);
  animSizeY.start();
 }

 /**
  * Inside the listeners below, context refers to this parameter, which shadows the field, so the
  * toasts use the same context as the dialog.
  */
 public void showPinDialog(Context context, PinCallback callback) {
  final Dialog dialog = new Dialog(context, R.style.DialogTheme);
  dialog.setContentView(R.layout.pin_dialog);
  // Sizes the window to wrap the pin layout instead of the theme's default size.
  dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

  final EditText pinField = dialog.findViewById(R.id.pinOne);
  // setInputType runs first, then setRawInputType swaps in the phone class for a numeric keypad
  // without touching the transformation, and the password transformation is applied last so the
  // typed digits stay masked.
  pinField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);
  pinField.setRawInputType(InputType.TYPE_CLASS_PHONE);
  pinField.setTransformationMethod(new PasswordTransformationMethod());

  final TextView pinTitle = dialog.findViewById(R.id.pinTitle);
  final LinearLayout cancelBtn = dialog.findViewById(R.id.cancelBtn);
  final LinearLayout continueBtn = dialog.findViewById(R.id.saveBtn);

  pinTitle.setText("Please enter your 4 digit pin below");

  continueBtn.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    String pin = pinField.getText().toString();
    // Only input of exactly four characters is compared, so "123" or "12345" goes straight to the
    // error toast without reading preferences. Either failure leaves the dialog open for another
    // try.
    if (pin.length() == 4) {
     // if it's correct - accept
     if (pin.equals(prefs.getString("ADULTPIN", "0000"))) {
      // The adult section opens only on a match, and the dialog closes only on this path or via
      // cancel.
      openSection(Categories.CATEGORY_ADULT);
      dialog.dismiss();
     } else {
      Toast.makeText(context, "Whoops Wrong Pin!!!!", Toast.LENGTH_SHORT).show();
     }
    } else {
     Toast.makeText(context, "Whoops Wrong Pin!!!!", Toast.LENGTH_SHORT).show();
    }
   }
  });

  cancelBtn.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    dialog.dismiss();
   }
  });

  dialog.show();
 }

 /**
  * Covers every tile field, and as in bindClickListeners only the adult tile is guarded by a try,
  * so the other tiles must exist in both layouts.
  */
 public void bindFocusListeners() {
  settingsTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   @Override
   public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
     applyFocusedStyle(settingsTile, (float) 1.2);
    } else {
     clearFocusedStyle(settingsTile, 1.0f);
    }
   }
  });

  liveTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   @Override
   public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
     applyFocusedStyle(liveTile, (float) 1.2);
    } else {
     clearFocusedStyle(liveTile, 1.0f);
    }
   }
  });
  showsTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   @Override
   public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
     applyFocusedStyle(showsTile, (float) 1.2);
    } else {
     clearFocusedStyle(showsTile, 1.0f);
    }
   }
  });
  toonsTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   @Override
   public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
     applyFocusedStyle(toonsTile, (float) 1.2);
    } else {
     clearFocusedStyle(toonsTile, 1.0f);
    }
   }
  });
  concertsTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   @Override
   public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
     applyFocusedStyle(concertsTile, (float) 1.2);
    } else {
     clearFocusedStyle(concertsTile, 1.0f);
    }
   }
  });

  try {
   adultTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
     if (hasFocus) {
      applyFocusedStyle(adultTile, (float) 1.2);
     } else {
      clearFocusedStyle(adultTile, 1.0f);
     }
    }
   });
  } catch (Exception ex) {
  }
  moviesTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   @Override
   public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
     applyFocusedStyle(moviesTile, (float) 1.2);
    } else {
     clearFocusedStyle(moviesTile, 1.0f);
    }
   }
  });
  docsTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   @Override
   public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
     applyFocusedStyle(docsTile, (float) 1.2);
    } else {
     clearFocusedStyle(docsTile, 1.0f);
    }
   }
  });

  radioTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   @Override
   public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
     applyFocusedStyle(radioTile, (float) 1.2);
    } else {
     clearFocusedStyle(radioTile, 1.0f);
    }
   }
  });
  favesTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   @Override
   public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
     applyFocusedStyle(favesTile, (float) 1.2);
    } else {
     clearFocusedStyle(favesTile, 1.0f);
    }
   }
  });
  standUpTile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   @Override
   public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
     applyFocusedStyle(standUpTile, (float) 1.2);
    } else {
     clearFocusedStyle(standUpTile, 1.0f);
    }
   }
  });
 }

 /**
  * Compares the key against each Categories constant in turn with equals and starts the matching
  * activity. A key that matches none starts nothing, and a null key throws NullPointerException.
  * From the tiles, CATEGORY_ADULT is reached only through the PIN dialog.
  */
 public void openSection(String section) {

  if (section.equals(Categories.CATEGORY_LIVETV)) {
   startActivity(new Intent(context, LiveMainCategory.class));
  } else if (section.equals(Categories.CATEGORY_TVSHOWS)) {
   startActivity(new Intent(context, ShowsMainCategory.class));
  } else if (section.equals(Categories.CATEGORY_MOVIES)) {
   startActivity(new Intent(context, MoviesMainCategory.class));
  } else if (section.equals(Categories.CATEGORY_DOCUMENTARIES)) {
   startActivity(new Intent(context, DocsMainCategory.class));
  } else if (section.equals(Categories.CATEGORY_CARTOONS)) {
   startActivity(new Intent(context, ToonsMainCategory.class));
  } else if (section.equals(Categories.CATEGORY_CONCERTS)) {
   startActivity(new Intent(context, ConcertsMainCategory.class));
  } else if (section.equals(Categories.CATEGORY_RADIO)) {
   startActivity(new Intent(context, RadioMainCategory.class));
  } else if (section.equals(Categories.CATEGORY_FAV)) {
   startActivity(new Intent(context, FavesMainCategory.class));
  } else if (section.equals(Categories.CATEGORY_STANDUP)) {
   startActivity(new Intent(context, StandUpListings.class));
  } else if (section.equals(Categories.CATEGORY_SETTINGS)) {
   startActivity(new Intent(context, ActivitySettings.class));
  } else if (section.equals(Categories.CATEGORY_ADULT)) {
   startActivity(new Intent(context, AdultMainCategory.class));
  }

 }

 /**
  * Scales the whole root view to 1.1 on gaining focus and back to 1.0 on losing it, each axis over
  * 150 ms. Resetting the static field to 1.0 first means the lost-focus case needs no else branch.
  */
 @Override
 public void onFocusChange(View view, boolean hasFocus) {
  focusScale = (float) 1.0;
  if (hasFocus) {
   focusScale = (float) 1.1;
  }
  animateScaleX(rootView, focusScale);
  animateScaleY(rootView, focusScale);
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

  // Taking the context from container means the fragment must be added into a parent view, because
  // a null container throws here.
  context = container.getContext();
  prefs = requireActivity().getSharedPreferences(
   "com.zalvonor", Context.MODE_PRIVATE
  );

  // A missing ADULTENABLED key counts as false and selects fragment_home.
  if (prefs.getBoolean("ADULTENABLED", false)) {
   contentView = inflater.inflate(R.layout.fragment_home_adult, container, false);
  } else {
   contentView = inflater.inflate(R.layout.fragment_home, container, false);
  }

  rootView = contentView;

  liveTile = (RelativeLayout) rootView.findViewById(R.id.liveTile);
  showsTile = (RelativeLayout) rootView.findViewById(R.id.showsTile);
  toonsTile = (RelativeLayout) rootView.findViewById(R.id.toonsTile);
  concertsTile = (RelativeLayout) rootView.findViewById(R.id.concertsTile);

  moviesTile = (RelativeLayout) rootView.findViewById(R.id.moviesTile);
  docsTile = (RelativeLayout) rootView.findViewById(R.id.docsTile);
  radioTile = (RelativeLayout) rootView.findViewById(R.id.radioTile);
  favesTile = (RelativeLayout) rootView.findViewById(R.id.favesTile);
  standUpTile = (RelativeLayout) rootView.findViewById(R.id.standUpTile);

  // findViewById returns null instead of throwing when the id is absent, so adultTile may be null,
  // and the try guards in both bind methods absorb that case.
  try {
   adultTile = (RelativeLayout) rootView.findViewById(R.id.adultTile);
  } catch (Exception ex) {
  }

  settingsTile = (RelativeLayout) rootView.findViewById(R.id.settingsTile);

  // The lookups above must precede these calls because both bind methods dereference the tile
  // fields.
  bindFocusListeners();
  bindClickListeners();

  return rootView;
 }
}
