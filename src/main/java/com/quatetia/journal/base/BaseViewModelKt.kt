package com.quatetia.journal.base
