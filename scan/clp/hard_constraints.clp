; HARD-CONSTRAINTS: a relay network carries at least one payload
(defrule HARD-CONSTRAINTS::no-payload
   ?a <- (MANIFEST::ARCHITECTURE (id ~nil) (payload-assignment $?pa))
   (test (= (sum$ ?pa) 0))
   =>
   (retract ?a))
