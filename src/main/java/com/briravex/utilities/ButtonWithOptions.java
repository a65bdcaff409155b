package com.briravex.utilities;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Permite la interacción con un botón que despliega varias opciones
 * 
 */

public class ButtonWithOptions implements View.OnClickListener, Animation.AnimationListener {
    private final View iButton, iOptionsLayout, iMainButton;
	private final View[] iOptions;
	/**
	 * Three steps per direction. Only the steps that have a listener and a branch in
	 * onAnimationEnd move the sequence forward.
	 */
	private final Animation[] iShowOptionsLayoutAnimations = new Animation[3], iHideOptionsLayoutAnimations = new Animation[3];
    private OnButtonWithOptionsListener iListener;
	
    /**
     * Constructor
     * @param context Contexto relacionado con el aplicativo
     * @param button Botón principal
     * @param optionsLayout Layout que contiene todas las opciones
     * @param options Opciones contenidas en el Layout
     * @param mainButton Botón hijo del layout de opciones que contiene el botón principal
     * @param listener Objeto al que se debe notificar los eventos producidos desde el objeto construído
     */
	public ButtonWithOptions(Context context, View button, View optionsLayout, View[] options, View mainButton, OnButtonWithOptionsListener listener) {
		super();
		iButton = button;
		iButton.setOnClickListener(this);
		iOptionsLayout = optionsLayout;
		// A click on the layout itself, outside any option, hides the options with animation.
		iOptionsLayout.setOnClickListener(this);
		iOptions = options;
		// Todas las opciones notifican sus clicks a este objeto
		for (View option : iOptions) option.setOnClickListener(this);
		iMainButton = mainButton;
		iListener = listener;
		initializeAnimations();
	}
	
    /**
     * Constructor
     * @param context Contexto relacionado con el aplicativo
     * @param button Botón principal
     * @param optionsLayout Layout que contiene todas las opciones
     * @param options Opciones contenidas en el Layout
     * @param mainButton Botón hijo del layout de opciones que contiene el botón principal
     */
	public ButtonWithOptions(Context context, View button, View optionsLayout, View[] options, View mainButton) {
		this(context, button, optionsLayout, options, mainButton, null);
	}
	
    /**
     * Constructor
     * @param context Contexto relacionado con el aplicativo
     * @param button Botón principal
     * @param optionsLayout Layout que contiene todas las opciones
     * @param options Opciones contenidas en el Layout
     */
	public ButtonWithOptions(Context context, View button, View optionsLayout, View[] options) {
		// Passing a null main button makes the show and hide sequences skip its rotation step.
		this(context, button, optionsLayout, options, null, null);
	}

	// Inicializa los objetos que contienen las animaciones que se deben realizar en las diversas transiciones
	private void initializeAnimations() {
		// Se declara una animación consistente en ir rotando la vista desde -90º a -30º (corresponde a la animación de aparición de opciones)
		iShowOptionsLayoutAnimations[0] = new RotateAnimation(-90, -30, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		iShowOptionsLayoutAnimations[0].setDuration(20);
		iShowOptionsLayoutAnimations[0].setAnimationListener(this);
		// Se declara una animación consistente en ir desplazando verticalmente la vista hasta su posición inicial (corresponde a la animación de aparición de opciones)
		iShowOptionsLayoutAnimations[1] = new TranslateAnimation(RotateAnimation.RELATIVE_TO_SELF, 0, RotateAnimation.RELATIVE_TO_SELF, 0, RotateAnimation.RELATIVE_TO_SELF, 25, RotateAnimation.RELATIVE_TO_SELF, 0);
		iShowOptionsLayoutAnimations[1].setDuration(50);
		// Se declara una animación consistente en ir rotando la vista desde -30º hasta 0º (corresponde a la animación de aparición de opciones)
		iShowOptionsLayoutAnimations[2] = new RotateAnimation(-30, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		iShowOptionsLayoutAnimations[2].setDuration(20);
		iShowOptionsLayoutAnimations[2].setAnimationListener(this);
		// Se declara una animación consistente en ir desplazando verticalmente la vista desde su posición inicial (corresponde a la animación de desaparición de opciones)
		iHideOptionsLayoutAnimations[0] = new TranslateAnimation(RotateAnimation.RELATIVE_TO_SELF, 0, RotateAnimation.RELATIVE_TO_SELF, 0, RotateAnimation.RELATIVE_TO_SELF, 0, RotateAnimation.RELATIVE_TO_SELF, 25);
		iHideOptionsLayoutAnimations[0].setDuration(50);
		// This listener fires at the end of each option's slide-out, but onAnimationEnd has no
		// branch for it, so those ends are ignored.
		iHideOptionsLayoutAnimations[0].setAnimationListener(this);
		// Se declara una animación consistente en ir rotando la vista desde 0º hasta -30º (corresponde a la animación de desaparición de opciones)
		iHideOptionsLayoutAnimations[1] = new RotateAnimation(0, -30, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		iHideOptionsLayoutAnimations[1].setDuration(20);
		iHideOptionsLayoutAnimations[1].setStartTime(iHideOptionsLayoutAnimations[0].getDuration());
		iHideOptionsLayoutAnimations[1].setAnimationListener(this);
		// Se declara una animación consistente en ir rotando la vista desde -30º a -90º (corresponde a la animación de desaparición de opciones)
		iHideOptionsLayoutAnimations[2] = new RotateAnimation(-30, -90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		iHideOptionsLayoutAnimations[2].setDuration(20);
		iHideOptionsLayoutAnimations[2].setAnimationListener(this);
	}
	
	// metodo que se lanza cuando se elige alguna opción
	private void onOptionClick(View option) {
        // With no listener set, option clicks are dropped.
        if (iListener != null) iListener.onOptionClick(option);
	}
	
	@Override
	public void onClick(View view) {
		if (view == iButton) show();
		else if (view == iOptionsLayout) hide(false);
		else for (View option : iOptions) if (option.getId() == view.getId()) onOptionClick(option);
	}
	
	// Método que se lanza cuando hay algún cambio en la visibilidad de las opciones
	private void onOptionsVisibilityChanged(boolean shown) {
        if (iListener != null) iListener.onOptionsVisibilityChanged(shown);
	}
	
	@Override
	public void onAnimationEnd(Animation anim) {
		if (anim == iShowOptionsLayoutAnimations[0]) {
			// Cuando finaliza la animación inicial de rotación del botón se muestra el layout de las opciones y se oculta el botón principal
			iButton.setVisibility(View.GONE);
			// Option 0 is never animated; only indexes from the last down to 1 get the slide-in.
			// With one option or none, only the main button or the direct call below runs.
			for (int i=iOptions.length-1 ; i>0 ; i--) {
				// recorre las opciones en orden inverso, sin incluir la primera
				iOptions [i].clearAnimation();
				// One Animation instance is shared by all these views. It has no listener, so its
				// end triggers nothing; the show is reported only when animation [2] ends.
				iOptions [i].startAnimation(iShowOptionsLayoutAnimations[1]);
			}
			// Si hay botón principal en el layout de opciones se inicia la última animación (las anteriores corresponden a cada una de las vistas del layout)
			if (iMainButton != null) iMainButton.startAnimation(iShowOptionsLayoutAnimations[2]);
			else onAnimationEnd(iShowOptionsLayoutAnimations[2]);
			// Se muestra el layout de las opciones
			iOptionsLayout.setVisibility(View.VISIBLE);
		} else if (anim == iShowOptionsLayoutAnimations[2]) {
			// Cuando finaliza la última de las 3 animaciones anteriores se notifica que se ha modificado la visibilidad de las opciones
            onOptionsVisibilityChanged(true);
		} else if (anim == iHideOptionsLayoutAnimations[1]) {
			// Cuando finaliza la rotación del botón principal de las opciones se oculta el layout de las opciones y se muestra el botón principal con la última animación
			iOptionsLayout.setVisibility(View.GONE);
			// The options' 50 ms slide-out is still running when the layout is hidden here, 20 ms
			// after the main button's rotation started, so the layout disappears before the slide
			// finishes.
			iButton.startAnimation(iHideOptionsLayoutAnimations[2]);
			iButton.setVisibility(View.VISIBLE);
		} else if (anim == iHideOptionsLayoutAnimations[2]) {
			// Cuando finaliza la última animación se notifica que ya no se muestran las opciones
            onOptionsVisibilityChanged(false);
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation anim) {
	    // The animation is not repeated
	}

	@Override
	public void onAnimationStart(Animation anim) {
	}
	
	// MEtodo que se lanza cuando se debe cambiar la visibilidad del Layout de opciones
	private final void onOptionsVisibilityNeedsToBeChanged(boolean show) {
		if (show) {
			// Si se deben mostrar las opciones se lanza la animación de rotación del botón principal
			iButton.clearAnimation();
			iButton.startAnimation(iShowOptionsLayoutAnimations[0]);
		} else {
			for (int i=iOptions.length-1 ; i>0 ; i--) {
				// recorre las opciones en orden inverso, sin incluir la primera
				iOptions [i].clearAnimation();
				iOptions [i].startAnimation(iHideOptionsLayoutAnimations[0]);
			}
			if (iMainButton != null) {
				iMainButton.clearAnimation();
				iMainButton.startAnimation(iHideOptionsLayoutAnimations[1]);
			} else onAnimationEnd(iHideOptionsLayoutAnimations[1]);
		}
	}

	private final void show() {
		if (!isShowingOptions()) onOptionsVisibilityNeedsToBeChanged(true);
	}
	
	/**
	 * Método para ocultar las opciones
	 * @param fast Indicador de animación (true -> sin animación; false -> con animación)
	 */
	public void hide(boolean fast) {
		if (isShowingOptions()) {
			if (fast) {
				iOptionsLayout.setVisibility(View.GONE);
				iButton.setVisibility(View.VISIBLE);
	            // The fast hide skips every animation and notifies the listener at once.
	            onOptionsVisibilityChanged(false);
			} else onOptionsVisibilityNeedsToBeChanged(false);
		}
	}
	
	/**
	 * Indica si se están mostrando las opciones
	 * @return boolean con el estado
	 */
	public boolean isShowingOptions() {
		// Layout visibility is the only state. During the first show rotation it is still hidden,
		// so another click restarts the rotation. During a hide it stays visible until the main
		// button's rotation ends, so hide(false) can start the hide again.
		return iOptionsLayout.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Métodos a implementar en los objetos que deben ser notificados
	 */
	public interface OnButtonWithOptionsListener {
	    /**
	     * Método que se debe implementar para el cambio de visibilidad de las opciones
	     * @param areVisible indica la nueva visibilidad
	     */
		void onOptionsVisibilityChanged(boolean areVisible);
		/**
		 * Método que se lanza cuando se produce el click sobre una opción
		 * @param option indica la opción clicada
		 */
		void onOptionClick(View option);
	}

	/**
	 * Método que asigna un nuevo objeto de notificación de eventos a este objeto
	 * @param listener nuevo objeto para las notificaciones
	 */
	public void setOnButtonWithOptionsListener(OnButtonWithOptionsListener listener) {
		// The listener may be set to null, which silences all notifications.
		iListener = listener;
	}
}
