// Stand-in for androidx.activity.viewModels (activity-ktx): the activity's ViewModelStore with the
// default factory, which builds an AndroidViewModel from the application.
package androidx.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> = lazy {
    ViewModelProvider.create(
        this,
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    )[VM::class]
}
