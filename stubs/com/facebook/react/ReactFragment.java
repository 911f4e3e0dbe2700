// Stand-in for React Native's com.facebook.react.ReactFragment, a fragment that runs a React component. There is no
// JavaScript here: it starts the host's React context and shows a plain placeholder naming the component and the
// page of its launch options.
package com.facebook.react;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ReactFragment extends Fragment {
    private static final String ARG_COMPONENT_NAME = "arg_component_name";
    private static final String ARG_LAUNCH_OPTIONS = "arg_launch_options";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ReactApplication) requireActivity().getApplication()).getReactNativeHost()
                .getReactInstanceManager().createReactContextInBackground();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = requireArguments();
        Bundle launchOptions = arguments.getBundle(ARG_LAUNCH_OPTIONS);
        String page = launchOptions != null ? launchOptions.getString("Page") : null;
        TextView placeholder = new TextView(inflater.getContext());
        // Shows "Main: Events" for component Main with Page Events, or just "Main" without that
        // option, where React Native would render the component.
        placeholder.setText(arguments.getString(ARG_COMPONENT_NAME) + (page != null ? ": " + page : ""));
        return placeholder;
    }

    public static class Builder {
        private String componentName;
        private Bundle launchOptions;

        public Builder setComponentName(String componentName) {
            this.componentName = componentName;
            return this;
        }

        public Builder setLaunchOptions(Bundle launchOptions) {
            this.launchOptions = launchOptions;
            return this;
        }

        public ReactFragment build() {
            Bundle arguments = new Bundle();
            arguments.putString(ARG_COMPONENT_NAME, componentName);
            arguments.putBundle(ARG_LAUNCH_OPTIONS, launchOptions);
            ReactFragment fragment = new ReactFragment();
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}
