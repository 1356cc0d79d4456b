// Stand-in for androidx.activity.viewModels (activity-ktx): the activity's ViewModelStore with the
// default factory, which builds an AndroidViewModel from the application or a ViewModel with no
// arguments.
package androidx.activity

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass
import androidx.lifecycle.viewmodel.CreationExtras

inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> = lazy {
    ViewModelProvider.create(this, defaultViewModelFactory(application))[VM::class]
}

fun defaultViewModelFactory(application: Application) = object : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
        if (AndroidViewModel::class.java.isAssignableFrom(modelClass.java)) {
            modelClass.java.getConstructor(Application::class.java).newInstance(application)
        } else {
            modelClass.java.getConstructor().newInstance()
        }
}
