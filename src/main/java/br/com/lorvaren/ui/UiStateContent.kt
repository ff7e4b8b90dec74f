package br.com.lorvaren.ui

import androidx.compose.runtime.Composer

// Recomposition callback that re-runs the UI state content with the captured arguments.
class UiStateContent(
    val state: MainViewModel.UiState,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val firstHandler: Function1<*, *>,
    val secondHandler: Function1<*, *>,
    val fourthAction: Function0<*>,
    val thirdHandler: Function1<*, *>,
    val fourthHandler: Function1<*, *>,
    val fifthHandler: Function1<*, *>,
    val pairHandler: Function2<*, *, *>,
    val sixthHandler: Function1<*, *>,
    val seventhHandler: Function1<*, *>,
    val factor: Float,
    val eighthHandler: Function1<*, *>,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val ninthHandler: Function1<*, *>,
    val tenthHandler: Function1<*, *>,
    val eleventhHandler: Function1<*, *>,
    val twelfthHandler: Function1<*, *>,
    val thirteenthHandler: Function1<*, *>,
    val fifthAction: Function0<*>,
    val sixthAction: Function0<*>,
    val seventhAction: Function0<*>,
    val fourteenthHandler: Function1<*, *>,
    val fifthFlag: Boolean,
    val sixthFlag: Boolean,
    val eighthAction: Function0<*>,
    val ninthAction: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int
) : (Composer, Int) -> Unit {

    /**
     * Only composer and flags vary per call. The captured UiState stays the one given at
     * construction, even if newer state exists.
     */
    override fun invoke(composer: Composer, flags: Int) {
        // Positional call with nine Function0, fourteen Function1 and one Function2 field. A swap
        // between same-typed fields compiles but crosses callbacks. pairHandler after fifthHandler
        // and factor after seventhHandler must track uiStateContent's parameter order.
        uiStateContent(
            state, firstAction, secondAction, thirdAction, firstHandler, secondHandler, fourthAction,
            thirdHandler, fourthHandler, fifthHandler, pairHandler, sixthHandler, seventhHandler, factor,
            eighthHandler, firstFlag, secondFlag, thirdFlag, fourthFlag, ninthHandler, tenthHandler,
            eleventhHandler, twelfthHandler, thirteenthHandler, fifthAction, sixthAction, seventhAction,
            fourteenthHandler, fifthFlag, sixthFlag, eighthAction, ninthAction, changed, changed1, changed2,
            changed3, composer, flags
        )
    }
}
