// Stand-in for react-native-screens' fragment factory (the library is served by no Maven
// registry). The app sets it before super.onCreate so restored fragments come from this factory;
// this one creates them the plain FragmentFactory way.
package com.swmansion.rnscreens.fragment.restoration

import androidx.fragment.app.FragmentFactory

class RNScreensFragmentFactory : FragmentFactory()
