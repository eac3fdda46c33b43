/*
 * Declares an empty fragment that adds nothing to BaseFragment.
 */
package com.norlador.microhealth.ui.fragment;

public class TestFragment extends BaseFragment {
}
