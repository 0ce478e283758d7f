package com.norvenia.photolab;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;

/**
 * ViewModel-scoped component. It supplies the factories the Hilt view model factory looks up.
 */
public abstract class PhotoLab_HiltComponents$ViewModelC implements
  ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {}
