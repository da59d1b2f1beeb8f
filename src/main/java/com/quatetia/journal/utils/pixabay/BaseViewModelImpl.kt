package com.quatetia.journal.utils.pixabay

/** The picture search's view-model implementation shares the network base of the other view models. */
typealias BaseViewModelImpl = com.quatetia.journal.base.BaseViewModelImpl
