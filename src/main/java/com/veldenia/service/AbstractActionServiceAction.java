package com.veldenia.service;

import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One action of a service: the service hands it each intent meant for it.
 *
 * @param <S> the service the action runs in
 */
public abstract class AbstractActionServiceAction<S> {

	protected final Logger _logger = LoggerFactory.getLogger(getClass());

	protected final S _parentService;

	public AbstractActionServiceAction(S parentService) {
		_parentService = parentService;
	}

	public abstract void onHandleIntent(Intent intent) throws Exception;
}
