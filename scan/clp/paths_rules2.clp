; PATHS0: the STK scenarios (visibility windows and paths) the scheduler loads for this architecture
(defrule PATHS0::constellation-without-isl
   (MANIFEST::CONSTELLATION (name ?n) (isl-payload nil))
   =>
   (resource addCons (str-cat ?n "-isl-no")))

(defrule PATHS0::constellation-with-isl
   (MANIFEST::CONSTELLATION (name ?n) (isl-payload A-ISL))
   =>
   (resource addCons (str-cat ?n "-isl-yes")))

(defrule PATHS0::direct-links
   ?c <- (SCHEDULER::CONTROL (ground-based no))
   (MANIFEST::GROUND-STATION (purpose direct-link))
   =>
   (modify ?c (ground-based yes))
   (resource addCons "Ground-Based"))
