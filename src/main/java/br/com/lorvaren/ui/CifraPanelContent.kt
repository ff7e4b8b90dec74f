package br.com.lorvaren.ui

import androidx.compose.runtime.Composer

import br.com.lorvaren.data.Cifra

// Recomposition callback that re-runs the cifra panel content with the captured arguments.
class CifraPanelContent(
    val state: MainViewModel.UiState,
    val cifra: Cifra,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val firstNumber: Int?,
    val secondNumber: Int?,
    val factor: Float,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val sixthFlag: Boolean,
    val firstHandler: Function1<*, *>,
    val secondHandler: Function1<*, *>,
    val thirdHandler: Function1<*, *>,
    val fourthHandler: Function1<*, *>,
    val fifthHandler: Function1<*, *>,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val fifthAction: Function0<*>,
    val sixthAction: Function0<*>,
    val seventhAction: Function0<*>,
    val eighthAction: Function0<*>,
    val ninthAction: Function0<*>,
    val tenthAction: Function0<*>,
    val eleventhAction: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : (Composer, Int) -> Unit {

    /**
     * Every call reuses the values fixed at construction. Only composer and flags differ between
     * invocations, and both are passed straight through.
     */
    override fun invoke(composer: Composer, flags: Int) {
        // The call is positional and many arguments share a type (eleven Function0, six Boolean),
        // so a swapped field still compiles but wires the wrong callback. The three changed values
        // go through unchanged.
        cifraPanelContent(
            state, cifra, firstFlag, secondFlag, firstNumber, secondNumber, factor, thirdFlag, fourthFlag,
            fifthFlag, sixthFlag, firstHandler, secondHandler, thirdHandler, fourthHandler, fifthHandler,
            firstAction, secondAction, thirdAction, fourthAction, fifthAction, sixthAction, seventhAction,
            eighthAction, ninthAction, tenthAction, eleventhAction, changed, changed1, changed2, composer, flags
        )
    }
}
