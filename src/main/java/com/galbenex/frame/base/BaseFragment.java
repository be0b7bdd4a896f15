/*
 * Support-library Fragment base that NewsListFragment extends; it adds no behaviour.
 */
package com.galbenex.frame.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
