package br.com.lorvaren.ui

import androidx.compose.runtime.Composer

import br.com.lorvaren.data.Cifra

// Recomposition callback that re-runs the side tool panel content with the captured arguments.
class SideToolPanelContent(
    val tool: SideTool,
    val state: MainViewModel.UiState,
    val cifra: Cifra,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val firstNumber: Int?,
    val secondNumber: Int?,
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
    val factor: Float,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val sixthFlag: Boolean,
    val sixthHandler: Function1<*, *>,
    val seventhHandler: Function1<*, *>,
    val eighthHandler: Function1<*, *>,
    val ninthHandler: Function1<*, *>,
    val tenthHandler: Function1<*, *>,
    val fifthAction: Function0<*>,
    val sixthAction: Function0<*>,
    val seventhAction: Function0<*>,
    val eighthAction: Function0<*>,
    val ninthAction: Function0<*>,
    val tenthAction: Function0<*>,
    val eleventhAction: Function0<*>,
    val twelfthAction: Function0<*>,
    val thirteenthAction: Function0<*>,
    val fourteenthAction: Function0<*>,
    val fifteenthAction: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int
) : (Composer, Int) -> Unit {

    /**
     * Every call reuses the captured values. Composer and flags are the only inputs that change
     * between invocations, and flags is forwarded as is.
     */
    override fun invoke(composer: Composer, flags: Int) {
        // Fifteen Function0 and ten Function1 fields are interleaved with one Function2, so field
        // order must match sideToolPanelContent's parameters exactly. A swap between same-typed
        // callbacks compiles without error. The four changed values precede composer and flags.
        sideToolPanelContent(
            tool, state, cifra, firstFlag, secondFlag, firstNumber, secondNumber, firstAction, secondAction,
            thirdAction, firstHandler, secondHandler, fourthAction, thirdHandler, fourthHandler, fifthHandler,
            pairHandler, factor, thirdFlag, fourthFlag, fifthFlag, sixthFlag, sixthHandler, seventhHandler,
            eighthHandler, ninthHandler, tenthHandler, fifthAction, sixthAction, seventhAction, eighthAction,
            ninthAction, tenthAction, eleventhAction, twelfthAction, thirteenthAction, fourteenthAction,
            fifteenthAction, changed, changed1, changed2, changed3, composer, flags
        )
    }
}
