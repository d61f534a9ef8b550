/*
 * Shows three help pages in a swipeable ViewPager, with a row of three dots marking the current
 * page. init inflates each page once and stores it in pages. The adapter then adds and removes
 * those same views, so a page keeps its state when the pager drops it and later adds it back.
 * instantiateItem returns the page view itself as the key, which is why isViewFromObject only
 * compares identities. A page-change listener colours the dot that matches the selected page.
 */
package app.obladex.planecontroller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.obladex.planecontroller.R;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends Activity implements View.OnClickListener {

  private ViewPager viewPager;
  private ImageView[] dots;

  private List<View> pages;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help_layout);
    init();
  }

  private void init() {
    findViewById(R.id.back).setOnClickListener(this);

    viewPager = findViewById(R.id.instructions);
    // The dots must be at least as many as the pages, because onPageSelected indexes dots by every
    // position up to pages.size().
    dots = new ImageView[3];
    dots[0] = findViewById(R.id.dot1);
    dots[1] = findViewById(R.id.dot2);
    dots[2] = findViewById(R.id.dot3);
    pages = new ArrayList<>();
    // initiate all pages
    {
      LayoutInflater inflater = LayoutInflater.from(this);
      // All the pages are inflated up front with no parent; the pager attaches them only when
      // instantiateItem is called.
      pages.add(inflater.inflate(R.layout.guide_page, null));
      pages.add(inflater.inflate(R.layout.button_desc_page, null));
      pages.add(inflater.inflate(R.layout.panel_desc_page, null));
    }

    viewPager.setAdapter(new PagerAdapter() {
      @Override
      public int getCount() {
        return pages.size();
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached here and stays in pages, so instantiateItem can add the same
        // view back later.
        container.removeView(pages.get(position));
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        return pages.get(position);
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
        return view == object;
      }
    });
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // For example, selecting position 1 makes dot 1 blue and dots 0 and 2 white.
        for (int i = 0; i != pages.size(); ++i)
          dots[i].setImageResource((i == position) ? R.drawable.dot_blue : R.drawable.dot_white);
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    viewPager.setCurrentItem(0);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.back: finish(); break;
    }
  }
}
