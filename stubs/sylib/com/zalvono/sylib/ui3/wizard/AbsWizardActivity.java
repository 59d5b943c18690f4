/*
 * Stand-in for the maker's library: an intro wizard built in code. A ViewPager (id
 * getPagerResId()) shows one page per WizardResource (image, optional icon, title, description,
 * optional link whose click calls onLinkAction), a dot indicator (id getIndicatorResId()) marks the
 * page, and a Start button calls onStartClick. setCustomTheme() runs first in onCreate.
 */
package com.zalvono.sylib.ui3.wizard;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AbsWizardActivity extends FragmentActivity {

    public abstract void setCustomTheme();

    public abstract WizardResource[] getWizardResArray();

    public abstract void onStartClick(View view);

    public abstract void onLinkAction(View view, String action);

    public abstract int getIndicatorResId();

    public abstract int getPagerResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setCustomTheme();
        super.onCreate(savedInstanceState);
        final WizardResource[] pages = getWizardResArray();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        ViewPager pager = new ViewPager(this);
        pager.setId(getPagerResId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = createPage(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        final TextView indicator = new TextView(this);
        indicator.setId(getIndicatorResId());
        indicator.setGravity(Gravity.CENTER);
        indicator.setText(dots(0, pages.length));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setText(dots(position, pages.length));
            }
        });
        root.addView(indicator);

        Button start = new Button(this);
        start.setText("Start");
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartClick(view);
            }
        });
        root.addView(start);

        setContentView(root);
    }

    private View createPage(final WizardResource res) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView image = new ImageView(this);
        image.setImageResource(res.mImageRes);
        page.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (res.mIconRes != -1) {
            ImageView icon = new ImageView(this);
            icon.setImageResource(res.mIconRes);
            page.addView(icon);
        }

        TextView title = new TextView(this);
        title.setText(res.mTitleRes);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        page.addView(title);

        TextView desc = new TextView(this);
        desc.setText(res.mDescRes);
        desc.setGravity(Gravity.CENTER);
        page.addView(desc);

        if (res.mAction != null) {
            TextView link = new TextView(this);
            link.setText(res.mLinkTextRes);
            link.setGravity(Gravity.CENTER);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLinkAction(view, res.mAction);
                }
            });
            page.addView(link);
        }
        return page;
    }

    private static String dots(int selected, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == selected ? '\u25CF' : '\u25CB');
            if (i < count - 1) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
